package oracle.ias.cache.groupv2;

import oracle.ias.cache.commx.GroupView;
import oracle.ias.cache.commx.GroupViewChange;

/**
 * Callback {@link GroupViewChange} represents the membership change events to
 * plugin instances using this library.
 * 
 */
public class ViewChange implements GroupViewChange {

  // old result of getView() of a {@link GroupInterface} implementation
  private View oldView;

  // new result of getView() of a {@link GroupInterface} implementation
  private View newView;

  /**
   * Either view may be null; toString then leaves that view's ID empty.
   */
  ViewChange(View oldView, View newView) {

    this.oldView = oldView;
    this.newView = newView;
  }

  /** Returns the old view prior a membership change. */
  public GroupView getOldView() {
    return oldView;
  }

  /** Returns the current view. */
  public GroupView getNewView() {
    return newView;
  }

  public String toString() {
    StringBuffer buf = new StringBuffer();
    buf.append("ViewChange from ");
    // Checked so a change into or out of no view still prints, for example "ViewChange from  to
    // 5".
    if (oldView != null) {
      buf.append(oldView.getViewID());
    }
    buf.append(" to ");
    if (newView != null) {
      buf.append(newView.getViewID());
    }
    return buf.toString();
  }
}
