package oracle.ias.cache.commx;

/**
 * Change of the membership view.
 */
public interface GroupViewChange
{
  public GroupView getOldView();

  public GroupView getNewView();
}
