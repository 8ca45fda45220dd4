/*
 * Tests TreeDiff by writing two XML strings into temporary files and diffing them. One helper runs
 * main with the console captured and compares the printed delta. The other runs generateDiffs on
 * an instance and checks that its first tree's root now prints as the new document. Both helpers
 * swap System.out and System.err and put them back in a finally block.
 */
package org.apache.crimson.treediff;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.io.PrintStream;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

public class TreeDiffTest {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    /**
     * Each call creates a distinct file, so the old and new documents never share a path; the
     * TemporaryFolder rule deletes them after each test.
     */
    static String file(TemporaryFolder folder, String xml) throws Exception {
        File file = folder.newFile();
        FileWriter writer = new FileWriter(file);
        writer.write(xml);
        writer.close();
        return file.getPath();
    }

    /** Runs TreeDiff's main on two documents; its output without white space. */
    String diff(String oldXml, String newXml) throws Exception {
        String[] args = {file(folder, oldXml), file(folder, newXml)};
        // The original streams are kept so the finally block can restore them even if main throws;
        // otherwise later tests would print into a discarded buffer.
        PrintStream out = System.out, err = System.err;
        ByteArrayOutputStream printed = new ByteArrayOutputStream();
        try {
            System.setOut(new PrintStream(printed, true));
            // Error output goes to a buffer that is never read, so parser or diff messages don't
            // reach the console.
            System.setErr(new PrintStream(new ByteArrayOutputStream()));
            TreeDiff.main(args);
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // Removing every whitespace character makes the comparison ignore indentation and line
        // breaks, e.g. "<DEL>\n  <NODE>" becomes "<DEL><NODE>".
        return printed.toString().replaceAll("\\s", "");
    }

    /** Diffs two documents as main does; the tree that TreeDiff has built from the old one. */
    String rebuilt(String oldXml, String newXml) throws Exception {
        TreeDiff treeDiff = new TreeDiff(file(folder, oldXml), file(folder, newXml));
        PrintStream out = System.out, err = System.err;
        try {
            System.setOut(new PrintStream(new ByteArrayOutputStream()));
            // System.out is already the discard buffer here, so error output is dropped as well.
            System.setErr(System.out);
            treeDiff.generateDiffs();
        } finally {
            System.setOut(out);
            System.setErr(err);
        }
        // After generateDiffs, the old tree is expected to be rewritten into the new document, so
        // its root's string form is compared with the new XML.
        return treeDiff.tree1.getRootNode().toString();
    }

    @Test
    public void mainPrintsTheDeltaOfTwoFiles() throws Exception {
        assertEquals("<XMLTREEDIFF><UPT><NODE>a[0]</NODE><TAG_NAME>b</TAG_NAME></UPT>"
                     + "<STA><NODE>b[0]</NODE><ATTR_NAME>k</ATTR_NAME><ATTR_VALUE>2</ATTR_VALUE></STA>"
                     + "</XMLTREEDIFF>",
                     diff("<a k='1'>x</a>", "<b k='2'>x</b>"));
    }

    @Test
    public void aNewRootIsInsertedAfterTheOldIsDeleted() throws Exception {
        // With no shared root, the expected delta deletes the old root first and then inserts the
        // new one.
        assertEquals("<XMLTREEDIFF><DEL><NODE>a[0]</NODE></DEL><INS><NODE>b[0]</NODE></INS></XMLTREEDIFF>",
                     diff("<a/>", "<b/>"));
    }

    @Test
    public void anAddedEmptyElementIsInserted() throws Exception {
        // The expected delta lists the attribute set on c before the insertion of that same node.
        assertEquals("<XMLTREEDIFF><STA><NODE>doc[0].c[1]</NODE><ATTR_NAME>k</ATTR_NAME>"
                     + "<ATTR_VALUE>v</ATTR_VALUE></STA><INS><NODE>doc[0].c[1]</NODE></INS></XMLTREEDIFF>",
                     diff("<doc><a>1</a></doc>", "<doc><a>1</a><c k='v'/></doc>"));
    }

    @Test
    public void theOldRootMatchedBelowTheNewRootGetsANewRootAbove() throws Exception {
        String newXml = "<r><p><n>Bea</n></p></r>";
        assertEquals(newXml, rebuilt("<r><p><n>Ann</n></p></r>", newXml));
    }

    @Test
    public void aNewParentIsNotParkedInAnEmptyElement() throws Exception {
        String newXml = "<root><a><b>2</b></a><c /></root>";
        assertEquals(newXml, rebuilt("<root><a><b>1</b></a><c /></root>", newXml));
    }

    @Test
    public void aNewParentIsNotParkedInTheNodeOfItsSibling() throws Exception {
        String newXml = "<top><a><d>x</d><c>z</c></a></top>";
        assertEquals(newXml, rebuilt("<top><b>x</b><a><d>x</d><c>3</c></a></top>", newXml));
    }
}
