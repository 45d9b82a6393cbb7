package oracle.ias.cache;

import java.io.IOException;
import java.io.OutputStreamWriter;

/**
 * The <code>SlotTree</code> class implements a binary tree with embedded
 * meta-data slots. The indices are of element type, pointing to where to find
 * the meta-data within this table.
 *
 * Each element has a pointer to an Mdslot (meta-data slot), and this is
 * returned by findElement().
 */
class SlotTree
{
  /**
   * Element 0 is a sentinel: an id of 0 means no child or no parent. It is never handed out, and
   * its links are reset after each removal.
   */
  Element[] tree; // list of elements in this tree
  int[] freeSlots; // free elements which can be reused
  int tstack; // pointer to the top of the freeSlots
  int treesize; // current size of the array
  int root; // root of the tree
  int prev; // last position searched
  int allocsize; // number of elements added on each growth

  // initialize class variables
  public SlotTree(int treeSize)
  {
    // treesize starts at 0, so the first getFreeElement creates the first allocsize elements.
    tree = new Element[treeSize];
    allocsize = treeSize;
    tstack = -1;
    treesize = 0;
    root = 0;
    prev = 0;
  }

  // find meta-data element for given name and qualifier.
  Element findElement(int hashval, Object name, String qual, int regionNum,
      boolean isRegion)
  {
    // Equal keys are stored down the gte side, so all elements sharing a hash lie on a gte chain.
    int current_elementId = root;

    if (root == 0)
    {
      prev = 0;
      return null;
    }
    // A child id of 0 reads the sentinel, and the loop tests then stop.
    Element tempEl = tree[current_elementId];
    while (current_elementId != 0)
    {
      // positions to the value of key
      while (current_elementId != 0 && tempEl.key != hashval)
      {
        // prev keeps the last node visited. insertElement attaches there, so it must follow a
        // failed findElement with no tree change in between.
        prev = current_elementId;
        if (hashval < tempEl.key)
        {
          current_elementId = tempEl.lt;
        }
        else
        {
          current_elementId = tempEl.gte;
        }
        tempEl = tree[current_elementId];
      }
      // check qualifier
      while (current_elementId != 0 && tempEl.key == hashval)
      {
        Mdslot slot = tempEl.slot;
        Object slotName = slot.name;
        String slotQual = slot.qualifier;
        // A bit in state marks region slots; a region never matches a non-region of the same name.
        boolean elementFoundAsRegion = (slot.state & 0x1000000L) != 0L;
        if (elementFoundAsRegion == isRegion)
        {
          // compare by region number when both are known, else by qualifier
          if(regionNum != 0 && slot.regionNumber != 0)
          {
           // Region numbers are compared only when both are non-zero; otherwise the qualifiers
           // are. The slot's qualifier must be non-null.
           if(slot.regionNumber == regionNum)
             if (slotName.equals(name))
             {
               // prev is cleared on a hit so that a later insert cannot attach at this position.
               prev = 0;
               return tempEl;
             }
          }
          else if (slotQual.equals(qual))
          {
            if (slotName.equals(name))
            {
              prev = 0;
              return tempEl;
            }
          }
         }
        // advance onto next element
        prev = current_elementId;
        // Walks the gte chain of equal keys. If it reaches a different key, the outer loop resumes
        // the descent from there.
        current_elementId = tempEl.gte;
        tempEl = tree[current_elementId];
      }
    }
    return null;
  }

  // insert element into tree
  void insertElement(Element el)
  {
    // elid is the element's own index in tree.
    int vsz = el.elid;
    int vkey = el.key;
    if (prev != 0)
    {
      Element tempEl = tree[prev];
      // Equal keys go to gte, as findElement expects. The new element is spliced between prev and
      // its old child on that side. A child id of 0 only writes the sentinel's parent.
      if (tempEl.key <= vkey)
      {
        el.gte = tempEl.gte;
        tree[el.gte].parent = vsz;
        tempEl.gte = vsz;
      }
      else
      {
        el.lt = tempEl.lt;
        tree[el.lt].parent = vsz;
        tempEl.lt = vsz;
      }
    }
    else
    {
      // prev is 0 only for an empty tree here, because a successful find also clears it.
      root = vsz;
    }
    el.parent = prev;
    prev = 0;
  }

  // delete element from tree
  void removeElement(int elementId)
  {
    Element tempEl = tree[elementId];
    // For the root, parEl is the sentinel. It is pointed at the element so the branches below
    // splice it out like any other child.
    Element parEl = tree[tempEl.parent];
    // if an element has no parent(should be root) and hence is root
    if (tempEl.parent == 0)
    {
      if (tempEl.lt == 0)
      {
        root = tempEl.gte;
        parEl.gte = elementId;
      }
      else
      {
        root = tempEl.lt;
        parEl.lt = elementId;
      }
    }
    // if the element is less than its parent
    if (parEl.lt == elementId)
    {
      // The lt child moves up. Its old gte subtree goes under the leftmost node of the gte
      // subtree, which keeps the order because every lt key is below every gte key.
      if (tempEl.lt != 0)
      { // if left child exists
        parEl.lt = tempEl.lt;
        Element tempElPar = tree[tempEl.lt];
        tempElPar.parent = tempEl.parent;
      }
      else
      { // does not have left child, so just relink
        parEl.lt = tempEl.gte;
        Element tempGte = tree[tempEl.gte];
        tempGte.parent = tempEl.parent;
      }

      if (tempEl.lt != 0 && tempEl.gte != 0)
      { // if it has both children
        // first locate leftmost element in subtree of gte child
        Element tempLt = tree[tempEl.lt];
        int lastPar = tempEl.gte;
        int next = tree[tempEl.gte].lt;
        while (next != 0)
        { // while lt element in subtree exists
          lastPar = next;
          next = tree[lastPar].lt;
        }
        Element tempLastPar = tree[lastPar];

        // leftmost element takes the gte subtree of the lt child
        tempLastPar.lt = tempLt.gte;
        tree[tempLastPar.lt].parent = lastPar;
        // the lt child adopts the gte child
        tempLt.gte = tempEl.gte;
        tree[tempEl.gte].parent = tempEl.lt;
      }
    }
    else if (parEl.gte == elementId)
    {
      // Mirror case: the gte child moves up and the lt subtree is joined at the rightmost node of
      // the old lt side.
      Element tempGte = tree[tempEl.gte];
      if (tempEl.gte != 0)
      {
        parEl.gte = tempEl.gte;
        tempGte.parent = tempEl.parent;
        // if it has both children
        if (tempEl.lt != 0)
        {
          // first locate rightmost element in subtree of lt child
          int lastPar = tempEl.lt;
          int next = tree[tempEl.lt].gte;
          while (next != 0)
          { // while gte element in subtree exists
            lastPar = next;
            next = tree[lastPar].gte;
          }
          Element tempLastPar = tree[lastPar];

          // rightmost element takes the lt subtree of the gte child
          tempLastPar.gte = tree[tempEl.gte].lt;
          tree[tempLastPar.gte].parent = lastPar;
          // the gte child adopts the lt child
          tree[tempEl.gte].lt = tempEl.lt;
          tree[tempEl.lt].parent = tempEl.gte;
        }
      }
      else
      {
        parEl.gte = tempEl.lt;
        Element tempLt = tree[tempEl.lt];
        tempLt.parent = tempEl.parent;
      }
    }
    // The splices above may write the sentinel's links. The removed element is also cleared so it
    // can be reused with no stale children.
    Element curEl = tree[0];
    curEl.parent = 0;
    curEl.lt = 0;
    curEl.gte = 0;
    tempEl.parent = 0;
    tempEl.lt = 0;
    tempEl.gte = 0;
  }

  // free element resources
  void freeElement(int elementId)
  {
    // The element must already be removed from the tree. Its id is pushed for reuse.
    if (tree[elementId].slot != null)
    {
      tree[elementId].slot.free();
    }
    freeSlots[++tstack] = elementId;
  }

  Element getElement(int elementId)
  {
    return tree[elementId];
  }

  // get a free element at the end of the list
  Element getFreeElement()
  {
    // freeSlots is replaced only when the stack is empty, so no free id is lost. With allocsize 8,
    // the first growth pushes ids 7..0, leaving 0 on top to be skipped. The second growth pushes
    // 15..8.
    if (tstack < 0)
    {
      int oldts = treesize;
      treesize += allocsize;
      freeSlots = new int[treesize];
      Element[] tempTree = new Element[treesize];
      System.arraycopy(tree, 0, tempTree, 0, oldts);
      tree = tempTree;
      tstack = allocsize;
      for (int i = --tstack; i >= 0; i--)
      {
        tree[oldts] = new Element();
        tree[oldts].elid = oldts;
        freeSlots[i] = oldts++;
      }
    }
    // element 0 is never handed out
    if (freeSlots[tstack] == 0)
    {
      tstack--;
    }
    int id = freeSlots[tstack--];
    return tree[id];
  }

  public void dumpSlots()
  {
    System.out.println(" root = " + root + " prev = " + prev);
    for (int i = 0; i < treesize; ++i)
    {
      Element tempEl = tree[i];
      if (tempEl.slot != null)
      {
        System.out.print(" id " + i + " ");
        tempEl.printElement();
        tempEl.slot.printSlot();
        System.out.println();
      }
    }
  }

  // return element in tree
  Element getElement(Object name, String qual, int instNum, int mdRecNum,
      String fileName)
  {
    Element tempEl;
    Mdslot slot;
    // A linear scan by disk location that does not use the tree order.
    for (int i = 0; i < treesize; i++)
    {
      tempEl = tree[i];
      slot = tempEl.slot;
      if (slot == null)
      {
        continue;
      }
      if (slot.qualifier != null && slot.qualifier.equals(qual) && 
          slot.name != null && slot.name.equals(name) && 
          slot.disk != null && slot.disk.instNum == instNum && 
          slot.disk.mdRecNum == mdRecNum && slot.disk.fileName != null &&
          slot.disk.fileName.equals(fileName))
      {
        return tempEl;
      }
    }
    return null;
  }

  void dump(int bucket, CacheCtx cCtx, OutputStreamWriter oos)
      throws IOException
  {
    boolean header = true;
    for (int i = 0; i < treesize; ++i)
    {
      Element el = (Element) tree[i];
      // A null cCtx dumps every context. The header is written only if the bucket has at least one
      // match.
      if (el.slot != null && el.slot.name != null
        && (cCtx == null || cCtx == el.slot.cacheCtx))
      {
        if (header)
        {
          oos.write("<<< Bucket " + bucket + " >>>\n");
          header = false;
        }
        oos.write(" ElementId " + i + "\n");
        el.dump(oos);
        el.slot.dump(oos);
      }
    }
  }

  public String toString()
  {
    StringBuffer buf = new StringBuffer();
    buf.append("tstack=").append(tstack);
    buf.append(", treesize=").append(treesize);
    buf.append(", root=").append(root);
    buf.append(", prev=").append(prev);
    buf.append(", allocsize=").append(allocsize);
    buf.append(", =").append("");
    buf.append(", tree=[");
    if (tree != null)
    {
      for (int i = 0; i < tree.length; i++)
      {
        buf.append("#").append(i).append(". ").append(tree[i]).append("\n");
      }
    }
    buf.append("], freeSlots=[");
    if (freeSlots != null)
    {
      for (int i = 0; i < freeSlots.length; i++)
      {
        buf.append(freeSlots[i]).append(", ");
      }
    }
    buf.append("]");
    return buf.toString();
  }
}
