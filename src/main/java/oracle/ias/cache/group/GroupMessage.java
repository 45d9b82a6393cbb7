package oracle.ias.cache.group;

import oracle.ias.cache.commx.PlainMessage;

/**
 * An instance of this class represents a message send in queue.
 *
 */
public class GroupMessage
  implements PlainMessage
{
  private int type;
  private Object messageInfo; 


  /**
   * Initialize an instance of GroupMessage with type and info.
   * @param type indicates the group message type.
   * @param info contains the message information.
   */
  public GroupMessage(int type, Object info) {

    this.type = type;
    this.messageInfo = info;

  }
  
  
  /**
   * Type 0 prints as PACKET, 1 as VIEWCHANGE and 2 as FAILURE; any other value prints as ILLEGAL
   * Operation instead of throwing, so a bad type still yields a readable string.
   */
  public String toString() {
    
    String operation = null;
    switch (type) {
    case 0:
      operation = "PACKET";
      break;
    case 1:
      operation = "VIEWCHANGE";
      break;
    case 2:
      operation = "FAILURE";
      break;
    default:
      operation = "ILLEGAL Operation";
      break;
    }
    
    // A null messageInfo is appended as the text "null".
    return operation + messageInfo;
  }
  
  
  public Object getMessageInfo() {
    return messageInfo;
  }
  
  public int getType() {
    return type;
  }
  
}
