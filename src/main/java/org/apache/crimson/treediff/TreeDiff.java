package org.apache.crimson.treediff;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.Vector;

import org.apache.crimson.tree.ElementEx;
import org.apache.crimson.tree.ElementNode;
import org.w3c.dom.Attr;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

/**
 * <b>************ TreeDiff ***********</b>
 * <p>The XML DOM Tree Differencing/Merging Demo Program.
 *
 *<p> All leaf nodes are put in a list
 *and based on the similarity of the leaf nodes we declare them
 *either UNMATCHED or MATCHED.  Transformation is then performed level
 *by level.  Once the nodes are matched, we can compute insert,
 *delete, move, swap, split, and collapse operations.
 *We rely strongly on the order of the leaf nodes within their path
 *to the root (if two path to the root are similar, then we declare
 *the nodes to be equivalent within higher likelihood of correct
 *operations).
 *
 *<p>Unmatched leaf nodes of the first tree are deleted in the pruning
 *phase. The modification phase then walks the levels of the second tree
 *and inserts, moves, swaps, splits, collapses and renames the nodes of
 *the first tree. Attributes are not used for matching, but when two
 *nodes are matched in the modification phase we check whether their
 *attributes have changed as well.
 *
 *<p>The resulting delta operations are printed as XML.
 */

public class
TreeDiff {
    /**
     *DocumentTree object for file1
     */
    DocumentTree tree1 = null;
    /**
     *DocumentTree object for file2
     */
    DocumentTree tree2 = null;
    /**
     *List of delta operations derived after diffing
     */
    Vector deltaOps = new Vector();

    /**
     *Constructor used by this simple application.
     *@param file1 XML file to be read and parsed for diffing
     *@param file2 XML file to be read and parsed for diffing
     */
    public TreeDiff(String file1, String file2) {
        tree1 = new DocumentTree(file1);
        tree2 = new DocumentTree(file2, true);
    }

    /**
     *Utility method for adding a vector to another vector element to
     *element.
     *@param result Vector's content are copied into this
     *@param subvector Content of this vector SHould be expanded in the result
     */
    static
    Vector
    appendAllToVector(Vector result, Vector subvector) {
        for (int i = 0, size = subvector.size(); i < size; i++) {
            Object obj = subvector.elementAt(i);
            result.addElement(obj);
        }
        return result;
    }

    /**
     *Fetches and removes a node from the IdtoNode hash table
     */
    static
    Node
    fetchNodeForId(Hashtable IdtoNode, String nodeId) {
        // An id maps either to a single Node or, once stored twice, to a Vector of Nodes in the
        // order they were stored. A single Node is removed outright. A Vector keeps its entry even
        // when emptied, so an id must not be fetched more times than it was stored.
        Object obj = IdtoNode.get(nodeId);
        if (obj instanceof Node) {
            IdtoNode.remove(nodeId);
            return (Node) obj;
        } else if (obj instanceof Vector) {
            Vector list = (Vector) obj;
            Node node = (Node) list.elementAt(0);
            list.removeElementAt(0);
            return node;
        } else {
            System.err.println("TreeDiff.fetchNodeForId failed");
            return null;
        }
    }

    /**
     *GenerateAttrDiffs method takes the source,
     *parent and Matched parent to figure out the
     *necessary operations to datafy the diff in
     *XML attributes.  If the parent is new to the
     *document, then the matchedparent will be null.
     */
    private void
    generateAttrDiffs(ElementEx source, ElementEx parent,
                      ElementEx matchedparent) {
        // source is the tree2 node and parent the tree1 node the ops name. matchedparent, when
        // given, is the node parent replaced, and its attributes are the ones compared.
        NamedNodeMap sourceAttrs = source.getAttributes();
        NamedNodeMap matchedAttrs = null;
        //when the parent and current node subtree has changed
        if (matchedparent == null)
            matchedAttrs = parent.getAttributes();
        else //we have a matched parent
            matchedAttrs = matchedparent.getAttributes();
        int sourceLen = sourceAttrs.getLength();
        int matchedLen = matchedAttrs.getLength();

        // With no source attributes every compared attribute is removed. When both sides are empty
        // nothing is emitted.
        if ((sourceLen == 0) && (matchedLen != 0)) {
            //no more attributes for the source, just remove them all
            for (int k = 0; k < matchedLen; k++) {
                Attr attr = (Attr) matchedAttrs.item(k);
                String name = attr.getName();
                deltaOps.addElement("RMA("+DocumentTree.getNodePath(parent)+
                                    ", "+name+")");
            }
        }
        if (sourceLen == 0)
            return;
        if (matchedLen == 0) {
            //just set all attributes from source
            for (int k = 0; k < sourceLen; k++) {
                Attr attr = (Attr) sourceAttrs.item(k);
                deltaOps.addElement("STA("+DocumentTree.getNodePath(parent)+
                                    ", ("+attr.getName()+", "+attr.getValue()+
                                    "))");
            }
            return;
        }
        /**
         *Now if a name matches and if the values are different
         *change the attribute. At the end of it, trim the remaining
         *attributes of the matched node. The correct operation is
         *removeAttribute
         */
        Hashtable unused = new Hashtable();
        // Names are keyed in lower case and values compared ignoring case, so a change only in
        // case emits nothing. Example: compared {a=1, b=2} and source {A=1, c=3} give STA for c
        // and RMA for b.
        for (int i = 0; i < matchedLen; i++) {
            Attr attr = (Attr) matchedAttrs.item(i);
            String nm = attr.getName().toLowerCase(); //for case mismatches
            unused.put(nm, attr);
        }
        for (int i = 0; i < sourceLen; i++) {
            Attr attr = (Attr) sourceAttrs.item(i);
            String nm = attr.getName().toLowerCase();
            Attr ma = (Attr) unused.get(nm);
            if (ma != null) { //attr found in matched, lets match value
                unused.remove(nm);
                if (attr.getValue().equalsIgnoreCase(ma.getValue()))
                    continue; //attr name and value match
            }
            //attr names or values mismatch
              deltaOps.addElement("STA("+DocumentTree.getNodePath(parent)+
                                  ", ("+attr.getName()+", "+attr.getValue()+
                                  "))");
        } //remove the ones not in source
        // Whatever is left was not in the source. These RMA lines follow Hashtable order, not
        // document order.
        for (Enumeration e = unused.elements(); e.hasMoreElements(); ) {
            Attr attr = (Attr) e.nextElement();
              deltaOps.addElement("RMA("+DocumentTree.getNodePath(parent)+
                                  ", "+attr.getName()+")");
        }
    }

    /**
     *Main method for diffing logic. This method generates summarized
     *performance results to understand and execute the algorithm for
     *speedhump areas.
     */
    public void
    generateDiffs() {
        // Timings are printed in seconds on stderr, apart from the XML that xmlize prints on
        // stdout. Matching must run first because it gives tree1 leaves their tree2 ids, and
        // pruning then deletes the tree1 leaves left without one.
        double start = System.currentTimeMillis();
        double ttime = start;
        Vector list = matchingPhase();
        double ettime = (System.currentTimeMillis() - ttime)/1000.0;
        System.err.println("matchingPhase: "+ettime);

        ttime = System.currentTimeMillis();
        pruningPhase(list);
        ettime = (System.currentTimeMillis() - ttime)/1000.0;
        System.err.println("pruningPhase: "+ettime);

        ttime = System.currentTimeMillis();
        modificationPhase();
        ettime = (System.currentTimeMillis() - ttime)/1000.0;
        System.err.println("modificationPhase: "+ettime);

        ettime = (System.currentTimeMillis() - start)/1000.0;
        System.err.println("Total Time: " + ettime);

        xmlize();
    }

    /**
     *<i>Main</i> method for the TreeDiff.java Diffing Tool
     */
    public static void
    main (String args[]) {
        // args[0] is the starting document and args[1] the target. Fewer than two arguments throws
        // ArrayIndexOutOfBoundsException.
        TreeDiff diffTester = new TreeDiff(args[0], args[1]);
        diffTester.generateDiffs();
    } //end main

    /**
     *matchLeafType tries to match the leaf nodes of one type
     *and flags common entities involved in a conversion operation.
     *It returns a list of all the nodes that need to be deleted (and
     *may be inserted later).
     */
    Vector
    matchLeafType(int nodetype) {
        // Both trees must hold a table for nodetype, keyed by Integer, or the lookups below throw
        // NullPointerException.
        Hashtable tree1_data_subhash = (Hashtable)tree1.getLeafNodeInfo().
            get(new Integer(nodetype));
        Hashtable tree2_data_subhash = (Hashtable)tree2.getLeafNodeInfo().
            get(new Integer(nodetype));

        Vector unmatched = new Vector(); //unmatched nodes of tree1
        //for every node of tree2 go through the tree1 nodes
        //of the same key to find the best match
        for (Enumeration e = tree2_data_subhash.keys();e.hasMoreElements();) {
            Integer dlength = (Integer) e.nextElement();
            Vector vector_tree1 = (Vector)tree1_data_subhash.get(dlength);
            Vector vector_tree2 = (Vector)tree2_data_subhash.get(dlength);
            if (vector_tree1 == null)
                continue;
            for (int j = 0;j < vector_tree2.size(); j++) {
                String positionPath;
                Node curtree2Node = (Node) vector_tree2.elementAt(j);
                String curtree2NodeData =
                    DocumentTree.getDataString(curtree2Node);
                Node bestMatch = null; //keeps the best match
                positionPath = DocumentTree.getPositionPath(curtree2Node);
                // Starting at 0 and requiring a strictly greater count means a tree1 leaf with
                // equal data but no matching position characters is never chosen. On a tie the
                // earlier tree1 leaf wins.
                int maxTPC = 0;
                int actualTPCM;
                int positionPathLength = positionPath.length();
                for (int i = 0; i < vector_tree1.size() ;i++) {
                    Node curtree1Node = (Node) vector_tree1.elementAt(i);
                    if (curtree2NodeData.equals(DocumentTree.
                                                getDataString(curtree1Node))
                        ) {
                        actualTPCM = DocumentTree.charactersMatched
                            (DocumentTree.getPositionPath(curtree1Node),
                             positionPath, true);
                        if (actualTPCM > maxTPC) {
                            maxTPC = actualTPCM;
                            bestMatch = curtree1Node;
                            // if it is an exact match then break out and
                            // do not check any further
                            if (actualTPCM == positionPathLength) break;
                        }
                    }
                }
                //give the tree1 node the id of the tree2 node
                if (bestMatch != null) {
                    // The tree1 leaf takes the tree2 leaf's id in both directions, so later
                    // lookups by tree2 id find it.
                    String nodeId = tree2.getIdForNode(curtree2Node);
                    tree1.setIdForNode(bestMatch, nodeId);
                    tree1.setNodeForId(nodeId, bestMatch);
                    // Removing the winner keeps one tree1 leaf from matching two tree2 leaves.
                    vector_tree1.removeElement(bestMatch);
                }
            }
        }
        //copy the remaining tree1 list to unmatched
        for (Enumeration e = tree1_data_subhash.keys();e.hasMoreElements(); ) {
            // Leaves under keys that tree2 lacks are included, so every unmatched tree1 leaf
            // reaches pruning.
            Integer key = (Integer) e.nextElement();
            Vector vec = (Vector)tree1_data_subhash.get(key);
            appendAllToVector(unmatched, vec);
        }
        return unmatched;
    }


    /**
     *The matchingPhase method is used to match leaf nodes of the
     *source and destination DocumentTree objects.
     */
    public Vector
    matchingPhase() {
        tree1.buildLeafInfo();
        tree2.buildLeafInfo();

        Vector unmatched = new Vector();
        // Each type has its own tables, so the order of these calls only fixes the order of the
        // unmatched list that pruning walks.
        appendAllToVector(unmatched, matchLeafType(Node.TEXT_NODE));
        appendAllToVector(unmatched, matchLeafType(Node.COMMENT_NODE));
        appendAllToVector(unmatched, matchLeafType(Node.CDATA_SECTION_NODE));
        appendAllToVector(unmatched, matchLeafType(Node.PROCESSING_INSTRUCTION_NODE));
        appendAllToVector(unmatched, matchLeafType(Node.ENTITY_REFERENCE_NODE));
        appendAllToVector(unmatched, matchLeafType(Node.ELEMENT_NODE));
        
        // The leaf tables are dropped once ids are assigned, so matching cannot run again without
        // buildLeafInfo.
        tree1.setLeafNodeInfo(null);
        tree2.setLeafNodeInfo(null);

        return unmatched;
    }


    /**
     *This part of the logic sets the changed elements according to
     *the leaf level changes of the trees, level by level starting
     *from the deepest one, and finally handles the root nodes.
     */
    public void
    modificationPhase() {
        //Maps replacement copies to the nodes they replaced; used by generateAttrDiffs.
        Hashtable moveStack = new Hashtable();
        Vector tree2_level;
        // Levels are visited deepest first, down to index 1. With four levels, indexes 3, 2 and 1
        // are done and level ends at 1. An empty container leaves level at 0, which the test below
        // catches.
        int level = tree2.getLevelContainer().size();
        for (; level > 1; level--) {
            tree2_level = (Vector)tree2.getLevelContainer().elementAt(level-1);
            modifyLevel(tree2_level, moveStack);
        } //modification has happened for all the levels below the root
        Node rootNode1 = tree1.getRootNode();
        Node rootNode2 = tree2.getRootNode();
        /**
         *If the roots don't match, the old root is
         *deleted and the new one inserted.
         */
        if (level <= 0 || rootNode2 == null) {
            System.out.println("TreeDiff: DOM tree is null");
            return;
        }
        String id = tree2.getIdForNode(rootNode2);
        if (id == null) {
            System.err.println("TreeDiff: possibly no PCDATA in document");
            return;
        }
        // The tree1 node now holding the tree2 root's id, if any.
        Node tnode = tree1.getNodeForId(id, rootNode2);
        if (tnode == null) {
            Node expandedNode = null;
            // This path continues only when rootNode2 is a leaf instance or an ElementEx.
            if (!DocumentTree.isLeafInstance(rootNode2)
                && !(rootNode2 instanceof ElementEx)) {
                System.err.println("TreeDiff: " +
                                   "invalid root node in DOM tree");
                return;
            }
            String cmd = null;
            if (DocumentTree.isLeafInstance(rootNode2)) {
                    String[] nameval = DocumentTree.getCompleteData(rootNode2);
                    cmd = "INS("+DocumentTree.getNodePath(rootNode2)+", ("+
                        nameval[0] + ", "+nameval[1]+
                        "))";
            } else if (rootNode2 instanceof ElementEx) {
                cmd = "INS("+DocumentTree.getNodePath(rootNode2)+")";
            }
            // The old root is deleted before the new one is inserted.
            if (rootNode1 != null) {
                deltaOps.addElement("DEL("+DocumentTree.getNodePath(rootNode1)+
                                    ")");
            }

            deltaOps.addElement(cmd);

            if (DocumentTree.isLeafInstance(rootNode2)) {
                expandedNode = tree1.createLeafNode(rootNode2);
            } else {
                expandedNode = tree1.createElementNode(rootNode2);
            }
            tree1.setRootNode(expandedNode);
            if (expandedNode instanceof ElementEx)
                generateAttrDiffs((ElementEx)rootNode2,
                                  (ElementEx)expandedNode, null);
            return;
        } else if (tnode != rootNode1) {
            if (rootNode1 == null) {
                System.err.println("TreeDiff: DOM tree corrupted");
                return;
            }
            // MOV is recorded before the node is detached, so its first path is the old place.
            deltaOps.addElement("MOV("+DocumentTree.getNodePath(tnode)+", "+
                                DocumentTree.getNodePath(rootNode2)+")");
            //the matched node becomes the new root
            Node parent = tnode.getParentNode();
            if (parent == null) {
                System.err.println("TreeDiff: DOM tree corrupted");
                return;
            }
            parent.removeChild(tnode);
            tree1.setRootNode(tnode);
        }
        if (tnode instanceof ElementEx) {
            Node matchedparentNode = (Node) moveStack.get(tnode);
            generateAttrDiffs((ElementEx)rootNode2, (ElementEx)tnode,
                              (ElementEx)matchedparentNode);
        }
    }

    /**
     *Main worker method for the modificationPhase. This method walks
     *through the nodes of one level of the second tree and transforms
     *the first tree so that the parents of these nodes match.
     */
    void
    modifyLevel(Vector vector, Hashtable moveStack) {
        // Each pass removes all children of the first node's parent from vector, so the loop ends.
        // Every node of a level below the root must have an ElementNode parent for the cast.
        while (vector.size() != 0) {
            Node curNode = (Node) vector.elementAt(0);
            String parentId;
            ElementNode oldParent = (ElementNode) curNode.getParentNode();

            //the tree2 parent is the prototype of the new parent
            ElementNode newParentProto = oldParent;

            //create the id for the parent
            parentId = tree2.assignIdToParent(oldParent);

            Vector matchedVector = new Vector();
            Vector freshVector = new Vector();
            //treeNodeMatch maps the matched tree1 nodes to the
            //positions of their tree2 counterparts
            Hashtable treeNodeMatch = new Hashtable();
            //The newnodemap maps the tree2 ids to tree1 nodes
            Hashtable newnodemap = new Hashtable();
            int matchCount =  0;
            //walking thru the old parent children is what we are after.
            for (int ci = 0; ci < oldParent.getLength(); ci++) {
                Node child =  oldParent.item(ci);
                // get the id for this child
                String childId = tree2.getIdForNode(child);
                Node tree1node = tree1.getNodeForId(childId, child);
                if (tree1node != null) {
                    matchCount++;
                    // ci is the child's index in the tree2 parent, used as the target index when
                    // moving.
                    treeNodeMatch.put(tree1node, new Integer(ci));
                    matchedVector.addElement(tree1node);
                    storeNodeForId(newnodemap, childId, tree1node);
                    // Dropping the id from tree1's table keeps the same tree1 node from being
                    // returned to a later lookup.
                    tree1.removeNodeForId(childId, tree1node);
                    if (child instanceof ElementEx) {
                        Node matchedparentNode = (Node) moveStack.get(tree1node);
                        generateAttrDiffs((ElementEx)child, 
                                          (ElementEx)tree1node, 
                                          (ElementEx)matchedparentNode);
                    }
                } else {
                    freshVector.addElement(child); //install this
                }
                vector.removeElement(child);
            }
            // In case none of the nodes have a match, go ahead
            // and copy the exact structure
            if ((matchCount == 0) && (freshVector.size() == oldParent.getLength())) {
                // Create a copy for oldParent in tree1.
                newParentProto = (ElementNode)tree1.createElementNode(oldParent);
                //iterate over the different children and copy them
                String cmd = null;
                for (int ii = 0, isize = oldParent.getLength(); ii < isize;
                     ii++) {
                    Node thisChild = oldParent.item(ii);
                    Node newChild = null;
                    if (thisChild instanceof ElementEx) {
                        newChild = tree1.createElementNode(thisChild);
                    } else {
                        newChild = tree1.createLeafNode(thisChild);
                    }
                    newParentProto.appendChild(newChild);
                }
                // The copy is registered under the tree2 parent's id so the level above sees it as
                // matched.
                tree1.setNodeForId(parentId, newParentProto);

                // If old parent is not the root of the original tree
                if (oldParent != tree2.getRootNode()) {
                    if (tree1.getRootNode() == null) {
                        Node x = tree1.createElementNode("root1");
                        tree1.setRootNode(x);
                        deltaOps.addElement("INS("+
                                            DocumentTree.getNodePath(x)+")");
                    }
                    if (DocumentTree.isLeafInstance(tree1.getRootNode())) {
                        Node x = tree1.createElementNode("root1");
                        tree1.insertRootNode(x);
                        deltaOps.addElement("INS("+
                                            DocumentTree.getNodePath(x)+")");
                    }
                    // Slot nLevelCount holds oldParent's index among its siblings and lower slots
                    // hold its ancestors' indexes. The descent starts at the tree1 root, so slot 0
                    // is skipped. Example: {0, 2, 1} goes to child 2 of the root, then inserts
                    // before its child 1, or appends if it has no child 1. The descent stops early
                    // at a non-element or at an empty one, which is a leaf.
                    int nLevelCount = DocumentTree.getLevel(oldParent);
                    int[] NodePosHolder = new int[nLevelCount+1];
                    //store the positions of the ancestors
                    Node intermediate = oldParent;
                    Node iter = oldParent.getParentNode();
                    while (nLevelCount >= 0) {
                        NodePosHolder[nLevelCount--] =
                            DocumentTree.getIndex(iter, intermediate);
                        intermediate = iter;
                        iter = intermediate.getParentNode();
                    }
                    //The new parent node is a blind copy and could be really rootless
                    //so locate a suitable partner and park it there
                    //but not in a node that already stands for a sibling of oldParent
                    Vector siblings = new Vector();
                    for (Node sibling = oldParent.getParentNode().getFirstChild();
                         sibling != null; sibling = sibling.getNextSibling()) {
                        String siblingId = tree2.getIdForNode(sibling);
                        if (siblingId != null)
                            siblings.addElement(tree1.getNodeForId(siblingId, sibling));
                    }
                    ElementNode gparent = (ElementNode) tree1.getRootNode();
                    for (int index = 1;index < NodePosHolder.length - 1; index++) {
                        Node child = gparent.item(NodePosHolder[index]);
                        if (child instanceof ElementEx && !DocumentTree.isLeaf(child)
                            && !siblings.contains(child)) {
                            gparent = (ElementNode) child;
                        } else {
                            break;
                        }
                    }

                    Node positionNode = gparent.item(NodePosHolder
                                                     [NodePosHolder.length - 1]);
                    if (positionNode != null) {
                        gparent.insertBefore(newParentProto, positionNode);
                    } else {
                        gparent.appendChild(newParentProto);
                    }
              } else
                tree1.setRootNode(newParentProto);


                //The order is parent first and children later.
                deltaOps.addElement("INS("+
                                    DocumentTree.getNodePath(newParentProto)+")");
                //both parents have the same number of children at this point of time
                int treeSize = newParentProto.getLength();
                // A child's STA or RMA lines are emitted before its INS line.
                for (int k = 0; k < treeSize ; k++) {
                    Node oldnode = oldParent.item(k);
                    Node newnode = newParentProto.item(k);
                    if (newnode instanceof ElementEx) {
                        generateAttrDiffs((ElementEx)oldnode,
                                          (ElementEx)newnode, null);
                        deltaOps.addElement("INS("+
                                            DocumentTree.getNodePath(newnode)+")");
                    } else {//we have a class DATA (CDATA, PCDATA)
                        String[] temp = DocumentTree.getCompleteData(newnode);
                        cmd = "INS("+DocumentTree.getNodePath(newnode)+
                            ", ("+temp[0]+", "+temp[1]+"))";
                        deltaOps.addElement(cmd);
                    }
                }
            }
            // Exactly one of the two branches runs for each parent, because every child is counted
            // either in matchCount or in freshVector. newParentProto is therefore still the tree2
            // parent inside this branch.
            if ((matchCount != 0) && (freshVector.size() != oldParent.getLength())) {
              //we have to do a reshuffling here.
              //go thru the matching children and find the parents
              //holding the highest number of them
              Hashtable pattern = new Hashtable();
              int highestequal = 0;
              Vector hequalVec = new Vector();

              // Group the matched tree1 nodes by their current tree1 parent. hequalVec keeps every
              // parent that reaches the highest count. Example: parents P, Q, P give P=2 and Q=1,
              // so only P is kept.
              for (int tempi = 0, tempSize = matchedVector.size(); 
                   tempi < tempSize; tempi++) {
                //this tempi refers to an entry in the match vector
                Node child = (Node) matchedVector.elementAt(tempi);
                if (child == tree1.getRootNode()) {
                    //the root has no element parent, so add a new root above it
                    Node x = tree1.createElementNode("root1");
                    tree1.insertRootNode(x);
                    deltaOps.addElement("INS("+
                                        DocumentTree.getNodePath(x)+")");
                }
                Node thisParent = child.getParentNode();
                Vector parentVector = (Vector)pattern.get(thisParent);
                int tCount = 0;
                if (parentVector == null) { //parent is not referred
                    parentVector = new Vector();
                }
                parentVector.addElement(child);
                tCount = parentVector.size(); //old count with new addition
                //We look for a max of equal ones
                if (highestequal < tCount) {
                    highestequal = tCount;
                    hequalVec.removeAllElements();
                    hequalVec.addElement(thisParent);
                } else if (highestequal == tCount) {
                    hequalVec.addElement(thisParent);
                }
                pattern.put(thisParent, parentVector);
              }
              //find the parent with the most number of children
              ElementNode chosenParent = null;
              if (hequalVec.size() == 1) {
                  chosenParent = (ElementNode)hequalVec.elementAt(0);
              } else {
                  // A tie between parents is settled by comparison with the tree2 parent.
                  chosenParent = (ElementNode) DocumentTree.findClosestMatch(newParentProto, hequalVec);
              }
              //any move operation from the other parents moves
              //their children to the chosen parent

              //copy all the blocks
              pattern.remove(chosenParent);
              for (Enumeration e = pattern.keys();
                   e.hasMoreElements(); ) {
                Node subParent = (Node) e.nextElement();
                Vector jumpingKids = (Vector) pattern.get(subParent);
                if (jumpingKids == null) {
                    System.err.println("TreeDiff: corrupted structures");
                    return;
                }
                int sparent_childrencount = ((NodeList)subParent).getLength();
                int jumpingKidsCount = jumpingKids.size();
                if (sparent_childrencount < jumpingKidsCount) {
                    System.err.println("TreeDiff: corrupted structures");
                    return;
                }
                // Every child of subParent moves, so its contents are merged into chosenParent
                // with one CLP instead of one MOV per child.
                if (sparent_childrencount == jumpingKidsCount) { //all kids move, collapse the sub-tree
                    //first collapse the subtree into the chosen parent
                    deltaOps.addElement("CLP("+
                                        DocumentTree.getNodePath(chosenParent)+", "+
                                        DocumentTree.getNodePath(subParent)+")");
                    tree1.collapse(chosenParent, subParent);
                    Node param1 = null;  //param1 keeps going one level lower
                    Node param2 = subParent;  //param2 keeps going up one level
                    Node rootNode = tree1.getRootNode();
                    // Climb while each ancestor has exactly one child, so DEL names the highest
                    // node whose subtree held only this branch. Example: root, A, B, subParent,
                    // where A and B each have one child, ends with DEL of A. Reaching a
                    // single-child root stops instead, since deleting would empty the tree.
                    do { //find the highest ancestor with a single child
                        param1 = param2;
                        param2 = param1.getParentNode();
                        if (param2 == null) {
                            System.err.println("TreeDiff(CLP): branch not rooted");
                            return;
                        }
                        if (param2 == rootNode)  //RootNode is special
                            if (((NodeList)param2).getLength() == 1) {
                                //Corrupted DOM Tree
                                System.err.println("TreeDiff(CLP): corrupted DOM Tree");
                                return;
                        }
                    } while (((NodeList) param2).getLength() == 1);
                    deltaOps.addElement("DEL("+
                                        DocumentTree.getNodePath(param1)+")");
                    tree1.delete(param1, false);
                    continue;
                }
                else { //move the individual kid here.
                    for (int iter = 0; iter < jumpingKidsCount; iter++) {
                        Node jKid = (Node) jumpingKids.elementAt(iter);
                        // The first path is taken before the move and the second after it, so MOV
                        // names the old and new places. The target index is the child's position
                        // in the tree2 parent.
                        String cmd = "MOV("+DocumentTree.getNodePath(jKid)+
                            ", ";
                        int currentPosition = ((Integer)treeNodeMatch.get
                                               (jKid)).
                            intValue();
                        tree1.move(jKid, chosenParent, currentPosition); //We have to use the position of the
                        //child within its tree2 parent here
                        deltaOps.addElement(cmd+DocumentTree.getNodePath(jKid)+")");
                    }
                }
              }


              //We have copied the matchedVector stuff. Now we have to worry only
              //about the fresh Vector stuff.
              String freshId = ""; //to keep track of ids
              // Unmatched tree2 children are copied to the end of chosenParent and stored under
              // their tree2 ids, so the ordering loop below can find them.
              for (int tempi2 = 0, tempSize2 = freshVector.size() ; tempi2 < tempSize2;
                   tempi2++) { //just append the new guys to the chosen parent
                Node freshChild = (Node) freshVector.elementAt(tempi2);
                //hence using Node instead of ElementEx
                Node newNode = null;
                if (freshChild instanceof ElementEx) {
                    newNode = tree1.createElementNode(freshChild);
                } else {
                    newNode = tree1.createLeafNode(freshChild);
                }
                freshId = tree2.getIdForNode(freshChild);
                chosenParent.appendChild(newNode);
                if (newNode instanceof ElementEx) {
                    generateAttrDiffs((ElementEx)freshChild, (ElementEx)newNode, null);
                }
                storeNodeForId(newnodemap, freshId, newNode);
                // Every copy gets an INS line: an element one with no data, as elsewhere, and a
                // non-element one with its path taken from the tree2 node.
                if (!(freshChild instanceof ElementEx)) {
                    String[] temp = DocumentTree.getCompleteData(freshChild);
                    String cmd = "INS("+DocumentTree.getNodePath(freshChild)+
                        ", ("+temp[0]+", "+temp[1]+"))";
                    deltaOps.addElement(cmd);
                } else {
                    deltaOps.addElement("INS("+DocumentTree.getNodePath(newNode)+")");
                }
            }
            // The ordering below needs every target child to be present under chosenParent.
            if (chosenParent.getLength() < newParentProto.getLength()) {
                System.err.println("Error: chosenParent childcount wrong.");
                return;
            }
            //Now fetch all the moved and inserted guys and put them in order.
            //construct a lookup table for the children under the chosenParent
            Hashtable nodePosLookup = new Hashtable();
            for (int finalIndex = 0, finalSize = chosenParent.getLength();
                 finalIndex < finalSize; finalIndex++) {
                nodePosLookup.put(chosenParent.item(finalIndex),
                                  new Integer(finalIndex));
            }
            for (int finalIndex2 = 0, finalSize2 = newParentProto.getLength();
                 finalIndex2 < finalSize2; finalIndex2++) {
                Node old = newParentProto.item(finalIndex2);
                // For a tree2 id stored more than once, fetchNodeForId returns the stored nodes in
                // the order they were stored, so duplicate ids are placed in that order.
                Node node = fetchNodeForId(newnodemap, tree2.getIdForNode(old));
                Integer position = (Integer) nodePosLookup.get(node);
                if (position == null) {
                    System.err.println("Error: no match found");
                    return;
                }

                int newPosition = position.intValue();
                // The lookup entries of both swapped children are updated so later rounds still
                // see their true indexes. Example: target [x,y,z], chosenParent [y,z,x,w]: round 0
                // swaps 2 and 0 giving [x,z,y,w], round 1 swaps 2 and 1 giving [x,y,z,w]. Extra
                // children end up after the target's ones.
                if (newPosition != finalIndex2) {
                    //position is the current index of the node
                    deltaOps.addElement("SWP("+
                                        DocumentTree.getNodePath(node)+", "+
                                        DocumentTree.getNodePath(chosenParent.item(finalIndex2))+
                                        ")");
                    nodePosLookup.put(node, new Integer(finalIndex2));
                    nodePosLookup.put(chosenParent.item(finalIndex2),
                                      new Integer(newPosition));

                    tree1.
                        swap(chosenParent, newPosition, finalIndex2);
                }
            }
            //Check new heights. Split the tree to get the height equal.
            int hgtOld = 0, hgtNew = 0;
            // The swaps have put the target's children first. Any children beyond hgtNew are split
            // off.
            hgtOld = chosenParent.getLength();
            hgtNew = newParentProto.getLength();
            if (hgtOld != hgtNew) {
                if (hgtOld < hgtNew) {
                    //this state should never occur
                    System.err.println("TreeDiff: diff operation failed");
                    return;
                } else { //SPLIT up the height
                    // A split needs a parent to receive the rest, so the root first gets a new
                    // root placed above it.
                    if (chosenParent == tree1.getRootNode()) {
                        //the root cannot be split, so add a new root above it
                        Node x = tree1.createElementNode("root1");
                        tree1.insertRootNode(x);
                        deltaOps.addElement("INS("+
                                            DocumentTree.getNodePath(x)+")");
                    }
                    deltaOps.addElement("SPT("+
                                        DocumentTree.getNodePath(chosenParent)+", "+
                                        hgtNew + ")");
                    tree1.split(chosenParent, hgtNew);
                }
                //SPLIT finished. Now we have the same number of children as the target.
            }
            //Now have to deal with the remaining problem of Name of the Node
            tree1.setNodeForId(parentId, chosenParent);
            String oldTag = chosenParent.getTagName();
            String newTag = newParentProto.getTagName();
            // Tags are compared ignoring case, so a change only in case emits no UPT.
            if (!oldTag.equalsIgnoreCase(newTag)) {
                deltaOps.addElement("UPT("+
                                    DocumentTree.getNodePath(chosenParent) + ", " +
                                    newParentProto.getTagName() + ")");
                // The rename is done by moving all children to a fresh copy of the tree2 parent.
                // The copy then replaces chosenParent under the same id, in its parent or as the
                // root.
                Node newTempCopy = tree1.createElementNode(newParentProto);
                tree1.blockMove(chosenParent, newTempCopy,
                                0, chosenParent.getLength()-1);
                tree1.removeNodeForId(parentId, chosenParent);
                tree1.setNodeForId(parentId, newTempCopy);
                if (chosenParent == tree1.getRootNode())
                    tree1.setRootNode(newTempCopy);
                else
                    //replace the node within its parent in tree1
                    chosenParent.getParentNode().replaceChild(newTempCopy, chosenParent);
                // The copy is mapped to the node it replaced, so later attribute diffs compare
                // against the old node's attributes.
                moveStack.put(newTempCopy, chosenParent); //flag up
            }
            }
        }
    }

    /**
     *Utility method to control all the System print operations
     *for debugging.
     */
    private void
    print(String string) {
        System.out.println(string);
    }

    public void
    printDeltaOps() {
        StringBuffer sb = new StringBuffer(1000);
        for (int ii = 0; ii < deltaOps.size(); ii++) {
            sb.append((String)deltaOps.elementAt(ii));
            sb.append('\n');
        }
        System.out.println(sb);
    }

    /**
     * vec holds the unmatched tree1 leaves. When every child of a parent is pending, the parent is
     * queued instead, so a whole subtree goes with one DEL. Example: parent with 3 children and 2
     * pending gives 2 DELs, while 3 pending queues the parent.
     */
    public void
    pruningPhase(Vector vec) {
        //we need to prune the nodes before we do anything
        if (vec == null || vec.size() == 0) //already pruned
            return;
        Node firstNode;
        do { //try to find the way to the root
            if (vec.size() == 0) {
                return;
            }
            //stop when you reach the root (and not beyond)
            firstNode = (Node) vec.elementAt(0);
            Node firstNodeParent = firstNode.getParentNode();
            if (firstNodeParent == null) {
                System.err.println("TreeDiff: DOM tree corrupted");
                return;
            }
            // Once the first pending node is the root, or hangs under a non-element, it is deleted
            // and all other pending entries are dropped.
            if (!(firstNodeParent instanceof ElementEx) ||
                firstNode == tree1.getRootNode()) {
                break; //right route for full pruning
            }
            //Else find all the children of the parent
            Vector children = new Vector();
            for (int index = 0, size = vec.size() ; index < size; index++) {
                Node child = (Node) vec.elementAt(index);
                Node parent = child.getParentNode();
                if (parent.equals(firstNodeParent)) {
                    children.addElement(child);
                }
            }
            //Heap up all the children
            boolean parentHitBoth = false;
            int childLength = children.size();
            if (((NodeList)firstNodeParent).getLength() == childLength) {
                //all the children go, so prune the parent instead
                parentHitBoth = true;
                vec.addElement(firstNodeParent);
            }

            for (int i = 0; i < childLength; i++) {
                Node child = (Node) children.elementAt(i);
                String path = null;
                if (parentHitBoth == false) {
                    path = DocumentTree.getNodePath(child);
                    deltaOps.addElement("DEL("+path+")");
                    tree1.delete(child, false);
                }
                vec.removeElement(child);
            }
        } while (true);
        deltaOps.addElement("DEL("+
                            DocumentTree.getNodePath(firstNode)+")");
        tree1.delete(firstNode, false);
        vec.removeAllElements();
    }

    static
    void
    storeNodeForId(Hashtable IdtoNode, String id, Node node) {
        // The first node for an id is stored bare. A second store turns the entry into a Vector
        // holding both, oldest first, which fetchNodeForId relies on.
        Object obj = IdtoNode.get(id);
        if (obj == null) {
            IdtoNode.put(id, node);
        } else {
            if (obj instanceof Node) {
                Vector list = new Vector();
                list.addElement(obj);
                list.addElement(node);
                IdtoNode.put(id, list);
            } else if (obj instanceof Vector) {
                Vector list = (Vector) obj;
                list.addElement(node);
            } else {
                System.err.println("TreeDiff.storeNodeForId failed");
                return;
            }
        }
    }

    private void
    xmlGen(String token) {
        // Ops are parsed by position. The first 3 characters are the command and the first operand
        // starts at index 4, after "XXX(". Paths and names must not contain ','.
        String command = token.substring(0, 3);
        print("      <"+command+">");
        if (command.equals("INS")) {
            int paramEndLocation = token.indexOf(',', 4);
            if (paramEndLocation == -1) {
                print("\t<NODE>");
                print("\t      "+token.substring(4, token.indexOf(')', 4)));
                print("\t</NODE>");
            } else {
                print("\t<NODE>");
                print("\t      "+token.substring(4, paramEndLocation));
                print("\t</NODE>");
                // Skip ", (". Example: "INS(/a/b, (x, 1))" has its comma at 8, so the name starts
                // at 11 and is "x", and the value is " 1" with its leading space.
                paramEndLocation += 3;
                print("\t<DATA>");
                print("\t      <NAME>");
                int nameEnd = token.indexOf(',', paramEndLocation);
                print("\t\t"+token.substring(paramEndLocation, nameEnd));
                print("\t      </NAME>");
                print("\t      <VALUE>");
                print("\t\t"+token.substring(nameEnd+1,
                                             token.indexOf(')', nameEnd+1)));
                print("\t      </VALUE>");
                print("\t</DATA>");
            }
        } else if (command.equals("DEL")) {
            int paramEndLocation = token.indexOf(')', 4);
            //there is only one node
            print("\t<NODE>");
            print("\t      "+token.substring(4, paramEndLocation));
            print("\t</NODE>");
        } else if (command.equals("MOV") ||
                   command.equals("SWP") || command.equals("CLP")) {
            // MOV, SWP and CLP carry two paths separated by ", ".
            int pEndLocation = token.indexOf(',', 4);
            print("\t<NODE>");
            print("\t      "+token.substring(4, pEndLocation));
            print("\t</NODE>");
            print("\t<NODE>");
            print("\t      "+token.substring(pEndLocation+2,
                                             token.indexOf(')', pEndLocation+2)));
            print("\t</NODE>");
        } else if (command.equals("SPT")) {
            int pEndLocation = token.indexOf(',', 4);
            print("\t<NODE>");
            print("\t      "+token.substring(4, pEndLocation));
            print("\t</NODE>");

            print("\t<INDEX>");
            print("\t      "+
                  token.substring(pEndLocation+2, token.indexOf(')', pEndLocation+2)));
            print("\t</INDEX>");
        } else if (command.equals("UPT")) {
            int pEndLocation = token.indexOf(',', 4);
            print("\t<NODE>");
            print("\t      "+token.substring(4, pEndLocation));
            print("\t</NODE>");

            print("\t<TAG_NAME>");
            print("\t      "+
                  token.substring(pEndLocation+2, token.indexOf(')', pEndLocation+2)));
            print("\t</TAG_NAME>");
        } else if (command.equals("STA")) {
            int pEndLocation = token.indexOf(',', 4);
            print("\t<NODE>");
            print("\t      "+token.substring(4, pEndLocation));
            print("\t</NODE>");

            pEndLocation = token.indexOf(',', pEndLocation+2);
            print("\t<ATTR_NAME>");
            print("\t      "+
                  token.substring(token.indexOf(',', 4)+3, pEndLocation));
            print("\t</ATTR_NAME>");

            print("\t<ATTR_VALUE>");
            print("\t      "+
                  token.substring(pEndLocation+2, token.indexOf(')', pEndLocation+2)));
            print("\t</ATTR_VALUE>");
        } else if (command.equals("RMA")) {
            int pEndLocation = token.indexOf(',', 4);
            print("\t<NODE>");
            print("\t      "+token.substring(4, pEndLocation));
            print("\t</NODE>");

            print("\t<ATTR_NAME>");
            print("\t      "+
                  token.substring(token.indexOf(',', 4)+2, token.indexOf(')', pEndLocation+2)));
            print("\t</ATTR_NAME>");
        }
        print("      </"+command+">");
    }

    public void
    xmlize() {
        print("<XMLTREEDIFF>");
        for (int ii = 0; ii < deltaOps.size(); ii++)
            xmlGen((String)deltaOps.elementAt(ii));
        print("</XMLTREEDIFF>");
    }

} //end TreeDiff
