/*
 * Message plus event id, redaction and reaction fields; Lombok generates accessors, constructors,
 * and equality that also compares Message's fields.
 */
package io.melbetro.chat.rest.model;

import java.io.Serializable;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.EqualsAndHashCode;
import lombok.NoArgsConstructor;

@Data
@EqualsAndHashCode(callSuper = true)
@AllArgsConstructor
@NoArgsConstructor
@SuppressWarnings("serial")
public class LastMessage extends Message implements Serializable {

  private String eventId;

  private boolean redacted;

  private boolean reaction;

  private String reactionKey;

}
