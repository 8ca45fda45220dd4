/*
 * Checks which SAX2 events XMLReaderImpl hands to which handler, and what its validation reports
 * against one fixed DTD. Recorder turns every event and error into a short string in a single
 * Vector, so a whole parse is checked by comparing that Vector's toString. validate() puts the DTD
 * in front of each body and registers the recorder only as error handler, so only errors are
 * recorded. A case passes when exactly one error is reported with the expected message. The last
 * test checks that external entities are fetched only when both external-entity features are on.
 */
package org.apache.crimson.parser;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.StringReader;
import java.util.Vector;

import org.junit.Test;
import org.xml.sax.Attributes;
import org.xml.sax.InputSource;
import org.xml.sax.SAXParseException;
import org.xml.sax.ext.DefaultHandler2;

public class XMLReaderImplTest {
   /**
    * r needs one a, then any mix of b and c, then an optional d; a's attributes cover each checked
    * type. pic is an unparsed entity of notation gif and txt an internal parsed one, so only pic
    * fits the ENTITY and ENTITIES attributes.
    */
   static final String DTD = "<!DOCTYPE r [<!ELEMENT r (a,(b|c)*,d?)><!ELEMENT a EMPTY>"
         + "<!ELEMENT b ANY><!ELEMENT c (#PCDATA|a)*><!ELEMENT d (#PCDATA)>"
         + "<!ATTLIST a id ID #IMPLIED ref IDREF #IMPLIED refs IDREFS #IMPLIED t NMTOKEN #IMPLIED"
         + " ts NMTOKENS #IMPLIED e (x|y) #IMPLIED n NOTATION (gif) #IMPLIED en ENTITY #IMPLIED"
         + " ens ENTITIES #IMPLIED>"
         + "<!NOTATION gif SYSTEM 'http://example.com/gif'>"
         + "<!ENTITY pic SYSTEM 'http://example.com/p.gif' NDATA gif><!ENTITY txt 'text'>]>";

   /** Records the events and the errors of a parse. */
   static class Recorder extends DefaultHandler2 {
      Vector events = new Vector();

      public void startElement(String uri, String localName, String qName, Attributes atts) {
         // Only the qualified name is kept, marked with "<".
         this.events.addElement("<" + qName);
      }

      public void characters(char[] ch, int start, int length) {
         this.events.addElement(new String(ch, start, length));
      }

      public void comment(char[] ch, int start, int length) {
         // The "!" mark keeps comments apart from character data in the same list.
         this.events.addElement("!" + new String(ch, start, length));
      }

      public void elementDecl(String name, String model) {
         // The model is left out; the name is enough to show the declaration was reported.
         this.events.addElement("!ELEMENT " + name);
      }

      public void error(SAXParseException e) {
         // Recording the error instead of throwing lets the parse go on.
         this.events.addElement("error: " + e.getMessage());
      }
   }

   static Vector validate(String body) throws Exception {
      XMLReaderImpl reader = new XMLReaderImpl();
      Recorder recorder = new Recorder();
      // No content handler is set, so the Vector collects errors alone.
      reader.setErrorHandler(recorder);
      reader.setFeature("http://xml.org/sax/features/validation", true);
      reader.parse(new InputSource(new StringReader(DTD + body)));
      return recorder.events;
   }

   /** Each case is a document and the one error its validation reports. */
   static void assertEachReportsItsError(String[][] cases) throws Exception {
      for(int i = 0; i < cases.length; i++) {
         // The document serves as the assertion message and names the failing case; the expected
         // text is how a one-element Vector prints.
         assertEquals(cases[i][0], "[error: " + cases[i][1] + "]", validate(cases[i][0]).toString());
      }
   }

   @Test
   public void parseDeliversContentLexicalAndDeclarationEvents() throws Exception {
      XMLReaderImpl reader = new XMLReaderImpl();
      Recorder recorder = new Recorder();
      reader.setContentHandler(recorder);
      reader.setProperty("http://xml.org/sax/properties/lexical-handler", recorder);
      reader.setProperty("http://xml.org/sax/properties/declaration-handler", recorder);
      // b is declared in the internal subset, so its declaration event comes before the start of
      // a.
      reader.parse(new InputSource(new StringReader("<!DOCTYPE a [<!ELEMENT b EMPTY>]><a><!--c-->x<b/></a>")));
      assertEquals("[!ELEMENT b, <a, !c, x, <b]", recorder.events.toString());
   }

   @Test
   public void validDocumentReportsNoError() throws Exception {
      // Every attribute type gets a valid value: i1 is declared and also referred to, refs repeats
      // it, and en and ens name only pic. The newline between c and d is white space in element
      // content.
      assertEquals(0, validate("<r><a id='i1' ref='i1' refs='i1 i1' t='x.y' ts='p q' e='x'"
            + " n='gif' en='pic' ens='pic pic'/><b><c/></b><c>t<a/></c>\n<d>x</d></r>").size());
   }

   @Test
   public void contentAndIdFaultsReachTheErrorHandler() throws Exception {
      // For example, b before a breaks r's model at its first child; after d the model takes
      // nothing more; <r/> lacks the required a. "none" is reported once the root ends, while the
      // reference to i1 holds because i1 is declared later in the document.
      String[][] cases = {
         {"<r><b/><a/></r>", "Element \"r\" does not allow \"b\" here."},
         {"<r><a/><d/><b/></r>", "Element \"r\" allows no further input; \"b\" is not allowed."},
         {"<r/>", "Element \"r\" requires additional elements."},
         {"<r><a/>text</r>", "Element \"r\" does not allow text."},
         {"<r><a>x</a></r>", "EMPTY content models must have no content."},
         {"<r><a/><c><d/></c></r>", "Element \"c\" does not allow \"d\" -- (#PCDATA|a)"},
         {"<r><a id='i1'/><b><a id='i1'/></b></r>", "Another element already has an ID attribute with value \"i1\"."},
         {"<r><a id='1x'/></r>", "ID values must be XML names; \"1x\" is not a name."},
         {"<r><a refs='i1 none'/><b><a id='i1'/></b></r>", "No element has an ID attribute with value \"none\"."},
      };
      assertEachReportsItsError(cases);
   }

   @Test
   public void attributeValuesMustMatchTheirType() throws Exception {
      // 'a b' is a single NMTOKEN value containing a space, so it is no name token, while ' ' and
      // '' split into no value at all for the list types.
      String[][] cases = {
         {"<r><a refs=' '/></r>", "IDREFS attributes must have at least one value."},
         {"<r><a t='a b'/></r>", "NMTOKEN/NMTOKENS values must be XML name tokens; \"a b\" is not one."},
         {"<r><a ts=' '/></r>", "NMTOKENS attributes must have at least one value."},
         {"<r><a e='z'/></r>", "Value \"z\" is not one of the enumerated values for this attribute."},
         {"<r><a n='jpg'/></r>", "Attribute value \"jpg\" does not name a notation."},
         {"<r><a en='txt'/></r>", "Attribute value \"txt\" does not name an unparsed entity."},
         {"<r><a ens=''/></r>", "ENTITIES attributes must have at least one value."},
      };
      assertEachReportsItsError(cases);
   }

   @Test
   public void externalEntitiesResolveOnlyWithBothFeatures() throws Exception {
      // ext is an external parsed entity, so its text appears only if the resolver is asked for
      // it.
      String doc = "<!DOCTYPE a [<!ENTITY ext SYSTEM 'http://example.com/ext'>]><a>&ext;</a>";
      // on is 0 for both features off, then 1 for both on.
      for(int on = 0; on < 2; on++) {
         final Vector asked = new Vector();
         XMLReaderImpl reader = new XMLReaderImpl();
         Recorder recorder = new Recorder();
         reader.setContentHandler(recorder);
         reader.setEntityResolver(new DefaultHandler2() {
            public InputSource resolveEntity(String publicId, String systemId) {
               // Records each system id requested; the count must equal on.
               asked.addElement(systemId);
               return new InputSource(new StringReader("resolved"));
            }
         });
         reader.setFeature("http://xml.org/sax/features/external-general-entities", on == 1);
         reader.setFeature("http://xml.org/sax/features/external-parameter-entities", on == 1);
         reader.parse(new InputSource(new StringReader(doc)));
         // With the features off the reference yields no text, so only a's start is recorded.
         assertEquals(on == 1 ? "[<a, resolved]" : "[<a]", recorder.events.toString());
         assertEquals(on, asked.size());
      }
   }
}
