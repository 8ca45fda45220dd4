/*
 * Loads DocumentTree from XML written to a temporary file and checks it three ways. A comment must
 * be kept as a leaf. A chain of path-addressed edits is verified after each step through the
 * root's toString. Edits given faulty paths must leave the tree exactly as it was. Each path step
 * is a name followed by a position in angle brackets, counted among the parent's children.
 */
package org.apache.crimson.treediff;

import static org.junit.Assert.assertEquals;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.w3c.dom.Node;

public class DocumentTreeTest {
    /**
     * TemporaryFolder gives each test a fresh folder and removes it afterwards.
     */
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    DocumentTree tree(String xml) throws Exception {
        return new DocumentTree(TreeDiffTest.file(folder, xml));
    }

    @Test
    public void aLoadedTreeKeepsItsComment() throws Exception {
        Node comment = tree("<doc><!-- note --><a>1</a></doc>").getRootNode().getFirstChild();
        assertEquals(Node.COMMENT_NODE, comment.getNodeType());
        assertEquals(true, DocumentTree.isLeaf(comment));
        assertEquals(" note ", DocumentTree.getDataString(comment));
    }

    @Test
    public void pathOperationsChangeTheTree() throws Exception {
        DocumentTree tree = tree("<doc><p><x/><y/></p><q><z/></q></doc>");
        // Position 1 puts the new a between p and q.
        tree.insert("doc<0>.a<1>", null, null);
        assertEquals("<doc><p><x /><y /></p><a /><q><z /></q></doc>", tree.getRootNode().toString());
        tree.insert("doc<0>.a<1>.[3]<0>", null, "t");
        tree.update("doc<0>.a<1>.[3]<0>", "u");
        assertEquals("<doc><p><x /><y /></p><a>u</a><q><z /></q></doc>", tree.getRootNode().toString());
        // Position 0 in q puts a ahead of z.
        tree.move("doc<0>.a<1>", "doc<0>.q<2>.a<0>");
        assertEquals("<doc><p><x /><y /></p><q><a>u</a><z /></q></doc>", tree.getRootNode().toString());
        // q is now at position 1, since a has left doc's children.
        tree.swap("doc<0>.q<1>.a<0>", "doc<0>.q<1>.z<1>");
        assertEquals("<doc><p><x /><y /></p><q><z /><a>u</a></q></doc>", tree.getRootNode().toString());
        // After the swap a sits at position 1 in q, so this removes it along with its text.
        tree.delete("doc<0>.q<1>.a<1>", false);
        // the moved block goes after the destination's own children
        tree.collapse("doc<0>.p<0>", "doc<0>.q<1>");
        assertEquals("<doc><p><x /><y /><z /></p><q /></doc>", tree.getRootNode().toString());
        // Splitting at 1 leaves x in p and moves y and z into a new p right after it.
        tree.split("doc<0>.p<0>", 1);
        assertEquals("<doc><p><x /></p><p><y /><z /></p><q /></doc>", tree.getRootNode().toString());
        // a new root stands alone once the old one is deleted
        tree.delete("doc<0>", false);
        tree.insertRootNode(tree.createElementNode("r"));
        assertEquals("<r />", tree.getRootNode().toString());
    }

    @Test
    public void mistakenOperationsLeaveTheTreeAsItWas() throws Exception {
        String xml = "<doc><a>t</a><b /></doc>";
        DocumentTree tree = tree(xml);
        // None of the seven calls may change the tree: for instance the first names a root that is
        // not doc, the fourth a child c that doc lacks, and the sixth swaps a with a node inside
        // a.
        tree.insert("nope<0>.c<0>", null, null);
        tree.insert("doc<0>.[1]<0>", "x", "y");
        tree.update("doc<0>.a<0>", "v");
        tree.delete("doc<0>.c<0>", false);
        tree.move("doc<0>.a<0>", "doc<0>.b<1>.c<0>");
        tree.swap("doc<0>.a<0>", "doc<0>.a<0>.[3]<0>");
        tree.split("doc<0>", 0);
        // The input already uses the serializer's "<b />" form, so equal strings mean nothing
        // changed.
        assertEquals(xml, tree.getRootNode().toString());
    }
}
