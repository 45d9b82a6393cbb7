package oracle.ias.cache.group;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

 /*
  ViewInfo

  Contains all information related to the view:
  o the view itself (contains a list of the members in the group and 
  the coordinator id)
  o a transport endpoint for all members in the view
  o a message buffer
 */

/* package */
class ViewInfo
{
  private View          view;
  private int           viewId;
  /**
   * Zero-length array used only as the monitor guarding epList.
   */
  private byte lock[];
  private Vector        epList;
  private int           index;       // where am I in the view
  private MessageBuffer msgbuf;
  private GrpCommunication gcomm_;
  private Transport trans_;


  ViewInfo(GrpCommunication gcomm, Transport trans)
  {
    gcomm_ = gcomm;
    trans_ = trans;
    epList = null;
    lock = new byte[0];
  }


  /* package */ ViewInfo(GrpCommunication gcomm, Transport trans, int viewId)
  {
    this(gcomm, trans);
    this.viewId = viewId;
    // -1 until the view is known. This constructor sets no view, so init must run before
    // getEPList, equals or toString.
    index = -1;      // not as yet known
    msgbuf = new MessageBuffer(gcomm, trans);
  };


  /* package */ ViewInfo(GrpCommunication gcomm, Transport trans, View view)
  {
    this(gcomm, trans);
    this.view = view;
    // -1 when the local address is not among the members.
    index =
    (this.view.getMembers()).indexOf(trans_.getLocalAddress());
    msgbuf = new MessageBuffer(gcomm_, trans_, view);
  }


  /* package */ ViewInfo(GrpCommunication gcomm, Transport trans, View view,
                         int index)
  {
    this(gcomm, trans);
    this.view = view;
    this.index = index;
    msgbuf = new MessageBuffer(gcomm_, trans_, view);
  }


  /**
   * Replaces the view and clears the cached endpoint list so it is rebuilt. viewId and msgbuf are
   * left unchanged.
   */
  void init(View view)
  {
    this.view = view;
    epList = null;
    index = (this.view.getMembers()).indexOf(trans_.getLocalAddress());
  }


  View getView()
  {
    return (view);
  }


  int getViewId()
  {
    return (viewId);
  }


  /**
   * Built once per view, in member order. Members with no entry in the transport's endpoint table
   * are skipped, so the list can be shorter than the view. Later table changes appear only after
   * init.
   */
  Vector getEPList()
  {
    EndPoint ep = null;
    Address  addr = null;

    synchronized (lock)
    {
      if (epList != null)
        return epList;

      Vector ret = new Vector();
      Hashtable endPointList = trans_.getEndPointList();

      for (Enumeration en = (view.getMembers()).elements();
           en.hasMoreElements(); )
      {
        addr = (Address) en.nextElement();
        ep = (EndPoint) endPointList.get(addr);
        if (ep != null)
          ret.addElement(ep);
      }
      epList = ret;
      return epList;
    }
  }


  int getMyIndex()
  {
    return (index);
  }


  MessageBuffer getMessageBuffer()
  {
    return (msgbuf);
  }


  /**
   * Delegates to View.equals, so two infos match when their view ids match. obj must be a
   * ViewInfo.
   */
  public boolean equals(Object obj)
  {
    ViewInfo vi = (ViewInfo) obj;

    return (view.equals(vi.getView()));
  }


  public String toString()
  {
    return (new StringBuffer().append("view=").append(view.toString()).append(", msgbug=").
            append(msgbuf).toString());
  }
}
