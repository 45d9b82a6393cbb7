package oracle.ias.cache.group;

import oracle.ias.cache.commx.GroupView;
import oracle.ias.cache.commx.GroupViewChange;

/*
 ViewChange represents to the user a change to the group membership.
*/

public class ViewChange implements GroupViewChange
{
  public View oldView;
  public View newView;


  /**
   * Both views are stored as given. The fields are public, so the getters return whatever was last
   * assigned.
   */
  ViewChange(View oldView, View newView)
  {
    this.oldView = oldView;
    this.newView = newView;
  }


  /**
   * Get the old view, before group membership change.
   *
   * @return  the old GroupView before group membership change.
   */
  public GroupView getOldView()
  {
    return (oldView);
  }


  /**
   * Get the new view, after group membership change.
   *
   * @return  the new GroupView after group membership change.
   */
  public GroupView getNewView()
  {
    return (newView);
  }
}
