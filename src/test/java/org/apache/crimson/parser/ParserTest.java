/*
 * Runs the SAX1 Parser together with crimson's XmlDocumentBuilder in three settings: a whole
 * document from a character stream, a document ended early by its handler, and two documents read
 * in turn from one byte stream. TerminatedBuilder ends its document at each processing instruction
 * whose data is "/" and counts the endDocument calls it gets. That count lets a test see that the
 * early end was reported exactly once.
 */
package org.apache.crimson.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import java.io.ByteArrayInputStream;
import java.io.StringReader;

import org.apache.crimson.tree.XmlDocument;
import org.apache.crimson.tree.XmlDocumentBuilder;
import org.junit.Test;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;

public class ParserTest {
   /** Ends each document at its <?xp /?> terminator, as Endpoint's builder does. */
   static class TerminatedBuilder extends XmlDocumentBuilder {
      int ends = 0;

      public void processingInstruction(String target, String data) throws SAXException {
         super.processingInstruction(target, data);
         // The instruction is added before the throw, so it stays the document's last child.
         if(data.equals("/")) {
            throw new EndOfDocumentException("");
         }
      }

      public void endDocument() throws SAXException {
         super.endDocument();
         // Counted after the builder's own endDocument, once for each end the parser reports.
         this.ends++;
      }
   }

   @Test
   public void buildsDocumentWithDoctypeCommentAndNesting() throws Exception {
      Parser parser = new Parser();
      XmlDocumentBuilder builder = new XmlDocumentBuilder();
      // The builder goes through the ContentHandler overload, so the DOCTYPE and the comment
      // asserted below depend on it also being taken as lexical and declaration handler.
      parser.setDocumentHandler(builder);
      parser.parse(new InputSource(new StringReader(
            "<!DOCTYPE a [<!ELEMENT a ANY>]><!-- note --><a><b><c>x</c></b></a>")));

      XmlDocument doc = builder.getDocument();
      assertEquals("a", doc.getDoctype().getName());
      // The comment follows the DOCTYPE in the prolog, so it is the doctype node's next sibling.
      Node comment = doc.getDoctype().getNextSibling();
      assertEquals(Node.COMMENT_NODE, comment.getNodeType());
      assertEquals(" note ", comment.getNodeValue());
      Element c = (Element)doc.getElementsByTagName("c").item(0);
      assertEquals("b", c.getParentNode().getNodeName());
      assertEquals("x", c.getFirstChild().getNodeValue());
   }

   @Test
   public void endOfDocumentExceptionEndsTheParseNormally() throws Exception {
      Parser parser = new Parser();
      TerminatedBuilder builder = new TerminatedBuilder();
      parser.setDocumentHandler(builder);
      // The trailing comment comes after the terminator, so the parse has to stop before reaching
      // it.
      parser.parse(new InputSource(new StringReader("<a/><?xp /?><!-- never read -->")));

      assertEquals(1, builder.ends);
      // The terminator is the last node, so nothing behind it reached the builder.
      assertEquals("xp", builder.getDocument().getLastChild().getNodeName());
   }

   @Test
   public void byteStreamGivesOneDocumentPerParse() throws Exception {
      // Two documents, each closed by a terminator, with white space between them; the first holds
      // a two-byte UTF-8 character.
      String stream = "<?xml version='1.0' encoding='UTF-8'?><a>h\u00e9</a><?xp /?>\n\n  "
            + "<?xml version='1.0'?><b/><?xp /?>\n";
      // The same InputSource is parsed twice; on the first call Parser swaps in its pushback
      // stream, so any bytes read past the first document are still there for the second.
      InputSource in = new InputSource(new ByteArrayInputStream(stream.getBytes("UTF-8")));
      Parser parser = new Parser();
      TerminatedBuilder first = new TerminatedBuilder();
      parser.setDocumentHandler(first);
      parser.parse(in);
      TerminatedBuilder second = new TerminatedBuilder();
      parser.setDocumentHandler(second);
      // The white space after the first terminator is skipped, so this parse starts at the second
      // XML declaration.
      parser.parse(in);

      assertEquals("h\u00e9", first.getDocument().getDocumentElement().getFirstChild().getNodeValue());
      assertEquals("b", second.getDocument().getDocumentElement().getTagName());
   }
}
