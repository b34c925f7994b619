/*
 * Wraps the list of conversation messages carried in an API payload.
 */
package co.drasalix.snapask.model.api;

import co.drasalix.snapask.model.conversation.Message;

import java.util.List;

public class MessagesList {
  private List<Message> messages;

  public List<Message> getMessages() {
    return messages;
  }
}
