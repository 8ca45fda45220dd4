/*
 * Adapts a SAX1-style parser to the SAX2 XMLReader interface, keeping features, properties and
 * handlers in fields and building a new parser on every parse call. createParser picks a
 * validating or plain parser from the validation flag and hands it the stored handlers, with the
 * entity resolver wrapped so that external entities read as empty input unless both
 * external-entity features are on. The setters for the DTD handler, error handler and resolver
 * also update the parser left from the last parse, while features and the other handlers take
 * effect only at the next parse.
 */
package org.apache.crimson.parser;

import java.io.IOException;
import java.io.StringReader;

import org.w3c.dom.Node;
import org.xml.sax.ContentHandler;
import org.xml.sax.DTDHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.SAXNotRecognizedException;
import org.xml.sax.SAXNotSupportedException;
import org.xml.sax.XMLReader;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.DefaultHandler;

public class XMLReaderImpl implements XMLReader {
   private org.xml.sax.Parser parser;
   private Node node = null;
   private String xmlString = null;
   private static String FEATURE_URI = "http://xml.org/sax/features/";
   private static String PROPERTY_URI = "http://xml.org/sax/properties/";
   private boolean validation = false;
   private boolean namespaces = false;
   private boolean namespacePrefix = true;
   private boolean externalge = false;
   private boolean externalpe = false;
   /**
    * One DefaultHandler fills the resolver, DTD, content and error slots, so each of them is
    * non-null even before any setter is called.
    */
   private DefaultHandler defaultHandler = new DefaultHandler();
   /**
    * Both stay null until set through setProperty, and createParser passes them on as they are.
    */
   private LexicalHandler lexicalHandler = null;
   private DeclHandler declHandler = null;
   private EntityResolver resolver = defaultHandler;
   private DTDHandler dtdHandler = defaultHandler;
   private ContentHandler contentHandler = defaultHandler;
   private ErrorHandler errorHandler = defaultHandler;

   /**
    * Called at the start of each parse, so the validation flag and handlers current at that moment
    * decide which parser is built and what it reports to.
    */
   private void createParser() {
      if(this.validation) {
         this.parser = new ValidatingParser();
      } else {
         this.parser = new Parser();
      }

      // The parser gets a wrapper rather than the caller's resolver, so the external-entity
      // features are checked on every resolution.
      this.parser.setEntityResolver(this.entityResolver());
      this.parser.setErrorHandler(this.errorHandler);
      this.parser.setDTDHandler(this.dtdHandler);
      // Parser2 takes the SAX2 handlers itself; an unset lexical or declaration handler (null)
      // leaves it with its own, which ignores the events.
      ((Parser2)this.parser).setContentHandler(this.contentHandler);
      ((Parser2)this.parser).setLexicalHandler(this.lexicalHandler);
      ((Parser2)this.parser).setDeclHandler(this.declHandler);
   }

   /**
    * Delegates only when both external-entity features are true. For example, with externalge true
    * but externalpe false, every entity still resolves to empty input; since both default to
    * false, that is also what happens when neither feature is set.
    */
   private EntityResolver entityResolver() {
      return new EntityResolver() {
         public InputSource resolveEntity(String publicId, String systemId) throws SAXException, IOException {
            if(XMLReaderImpl.this.externalge && XMLReaderImpl.this.externalpe) {
               return XMLReaderImpl.this.resolver.resolveEntity(publicId, systemId);
            }

            // A reader over an empty string gives the entity no content, while the public and
            // system ids are still copied onto the source.
            InputSource empty = new InputSource(new StringReader(""));
            empty.setPublicId(publicId);
            empty.setSystemId(systemId);
            return empty;
         }
      };
   }

   public ContentHandler getContentHandler() {
      return this.contentHandler;
   }

   public DTDHandler getDTDHandler() {
      return this.dtdHandler;
   }

   public EntityResolver getEntityResolver() {
      return this.resolver;
   }

   public ErrorHandler getErrorHandler() {
      return this.errorHandler;
   }

   public boolean getFeature(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
      if((FEATURE_URI + "namespaces").equals(name)) {
         return this.namespaces;
      } else if((FEATURE_URI + "namespace-prefixes").equals(name)) {
         return this.namespacePrefix;
      } else if((FEATURE_URI + "string-interning").equals(name)) {
         // String interning has no backing field and is always reported as on.
         return true;
      } else if((FEATURE_URI + "validation").equals(name)) {
         return this.validation;
      } else if((FEATURE_URI + "external-general-entities").equals(name)) {
         return this.externalge;
      } else if((FEATURE_URI + "external-parameter-entities").equals(name)) {
         return this.externalpe;
      } else {
         throw new SAXNotRecognizedException(name);
      }
   }

   public Object getProperty(String name) throws SAXNotRecognizedException, SAXNotSupportedException {
      if((PROPERTY_URI + "lexical-handler").equals(name)) {
         return this.lexicalHandler;
      } else if((PROPERTY_URI + "declaration-handler").equals(name)) {
         return this.declHandler;
      } else if((PROPERTY_URI + "dom-node").equals(name)) {
         // The dom-node and xml-string values are only stored and returned; parse in this class
         // reads neither.
         return this.node;
      } else if((PROPERTY_URI + "xml-string").equals(name)) {
         return this.xmlString;
      } else {
         throw new SAXNotRecognizedException(name);
      }
   }

   public void parse(String systemId) throws IOException, SAXException {
      this.parse(new InputSource(systemId));
   }

   public void parse(InputSource source) throws IOException, SAXException {
      // Each call builds a fresh parser, so feature and handler changes made between calls apply
      // to the next document.
      this.createParser();
      this.parser.parse(source);
   }

   public void setContentHandler(ContentHandler contentHandler) {
      // Unlike the DTD and error setters, this only stores the handler; the parser picks it up
      // when createParser runs at the next parse.
      if(contentHandler == null) {
         throw new NullPointerException("ContentHandler is null");
      } else {
         this.contentHandler = contentHandler;
      }
   }

   public void setDTDHandler(DTDHandler dtdHandler) {
      if(dtdHandler == null) {
         throw new NullPointerException("DTDHandler is null");
      } else {
         this.dtdHandler = dtdHandler;
         // The parser is null until the first parse, and after that it is the one from the most
         // recent call.
         if(this.parser != null) {
            this.parser.setDTDHandler(this.dtdHandler);
         }
      }
   }

   public void setEntityResolver(EntityResolver resolver) {
      if(resolver == null) {
         throw new NullPointerException("Resolver is null");
      } else {
         this.resolver = resolver;
         if(this.parser != null) {
            // Rewraps instead of passing the new resolver, so the external-entity check stays in
            // place.
            this.parser.setEntityResolver(this.entityResolver());
         }
      }
   }

   public void setErrorHandler(ErrorHandler errorHandler) {
      if(errorHandler == null) {
         throw new NullPointerException("ErrorHandler is null");
      } else {
         this.errorHandler = errorHandler;
         if(this.parser != null) {
            this.parser.setErrorHandler(this.errorHandler);
         }
      }
   }

   public void setFeature(String name, boolean value) throws SAXNotRecognizedException, SAXNotSupportedException {
      if((FEATURE_URI + "namespaces").equals(name)) {
         if(value) {
            // Only false is accepted, so namespaces always reads as false.
            throw new SAXNotSupportedException("Namespace not supported.  Need to fix this!!!");
         }
         this.namespaces = value;
      } else if((FEATURE_URI + "namespace-prefixes").equals(name)) {
         if(!value) {
            // Only true is accepted, matching the field's initial value.
            throw new SAXNotSupportedException("Ignoring Namespace-prefix not supported.Need to fix this!!!");
         }
         this.namespacePrefix = value;
      } else if((FEATURE_URI + "validation").equals(name)) {
         // Stored only; it chooses between ValidatingParser and Parser at the next parse.
         this.validation = value;
      } else if((FEATURE_URI + "external-general-entities").equals(name)) {
         this.externalge = value;
      } else if((FEATURE_URI + "external-parameter-entities").equals(name)) {
         this.externalpe = value;
      } else {
         // string-interning is readable through getFeature but has no branch here, so setting it
         // ends up throwing SAXNotRecognizedException.
         throw new SAXNotRecognizedException(name);
      }
   }

   public void setProperty(String name, Object value) throws SAXNotRecognizedException, SAXNotSupportedException {
      if((PROPERTY_URI + "lexical-handler").equals(name)) {
         // A null value fails the instanceof test, so a handler set here cannot be cleared again
         // by passing null.
         if(!(value instanceof LexicalHandler)) {
            throw new SAXNotSupportedException(name);
         }

         this.lexicalHandler = (LexicalHandler)value;
      } else if((PROPERTY_URI + "declaration-handler").equals(name)) {
         if(!(value instanceof DeclHandler)) {
            throw new SAXNotSupportedException(name);
         }

         this.declHandler = (DeclHandler)value;
      } else if((PROPERTY_URI + "dom-node").equals(name)) {
         if(!(value instanceof Node)) {
            throw new SAXNotSupportedException(name);
         }

         this.node = (Node)value;
      } else if((PROPERTY_URI + "xml-string").equals(name)) {
         if(!(value instanceof String)) {
            throw new SAXNotSupportedException(name);
         }

         this.xmlString = (String)value;
      } else {
         throw new SAXNotRecognizedException(name);
      }
   }
}
