package org.apache.crimson.parser;

import java.util.Enumeration;
import java.util.Hashtable;
import java.util.StringTokenizer;

import org.apache.crimson.util.XmlNames;
import org.xml.sax.SAXException;

/**
 * The project's Parser with Parser2's validation turned on. Parser2 checks the declarations
 * itself; this class checks each element's content against its declared model and each attribute
 * value against its type, and reports the faults through Parser2's error().
 */
public class ValidatingParser extends Parser {
   /**
    * The ID values met in the document: TRUE once an element has the ID, FALSE while it is only
    * referred to.
    */
   private Hashtable ids = new Hashtable();

   public ValidatingParser() {
      this.setIsValidating(true);
   }

   ContentModel newContentModel(String element) {
      return new ContentModel(element);
   }

   ContentModel newContentModel(char type, ContentModel content) {
      return new ContentModel(type, content);
   }

   ElementValidator newValidator(ElementDecl element) {
      if(strEMPTY.equals(element.contentType)) {
         return new EmptyValidator();
      } else if(element.model != null) {
         return new ChildrenValidator(element);
      } else if(element.contentType != null && element.contentType.startsWith("(#PCDATA")) {
         return new MixedValidator(element);
      } else {
         return ElementValidator.ANY;
      }
   }

   /**
    * The list types (IDREFS, NMTOKENS, ENTITIES) check each of their values and need one at least.
    */
   void validateAttributeSyntax(AttributeDecl attr, String value) throws SAXException {
      String emptyList = AttributeDecl.IDREFS.equals(attr.type) ? "V-039"
            : AttributeDecl.NMTOKENS.equals(attr.type) ? "V-032"
            : AttributeDecl.ENTITIES.equals(attr.type) ? "V-040" : null;
      if(emptyList == null) {
         this.validateValue(attr, value);
         return;
      }
      StringTokenizer values = new StringTokenizer(value);
      if(!values.hasMoreTokens()) {
         this.error(emptyList, new Object[0]);
      }
      while(values.hasMoreTokens()) {
         this.validateValue(attr, values.nextToken());
      }
   }

   private void validateValue(AttributeDecl attr, String value) throws SAXException {
      String type = attr.type;
      if(AttributeDecl.ID.equals(type)) {
         if(!XmlNames.isName(value)) {
            this.error("V-025", new Object[] {value});
         } else if(this.ids.put(value, Boolean.TRUE) == Boolean.TRUE) {
            this.error("V-026", new Object[] {value});
         }
      } else if(AttributeDecl.IDREF.equals(type) || AttributeDecl.IDREFS.equals(type)) {
         if(!XmlNames.isName(value)) {
            this.error("V-027", new Object[] {value});
         } else if(!this.ids.containsKey(value)) {
            this.ids.put(value, Boolean.FALSE);
         }
      } else if(AttributeDecl.NMTOKEN.equals(type) || AttributeDecl.NMTOKENS.equals(type)) {
         if(!XmlNames.isNmtoken(value)) {
            this.error("V-028", new Object[] {value});
         }
      } else if(AttributeDecl.ENTITY.equals(type) || AttributeDecl.ENTITIES.equals(type)) {
         Object entity = this.entities.getNonInterned(value);
         if(!(entity instanceof ExternalEntity) || ((ExternalEntity)entity).notation == null) {
            this.error("V-031", new Object[] {value});
         }
      } else if(AttributeDecl.ENUMERATION.equals(type) && !isOneOf(value, attr.values)) {
         this.error("V-029", new Object[] {value});
      } else if(AttributeDecl.NOTATION.equals(type) && !isOneOf(value, attr.values)) {
         this.error("V-030", new Object[] {value});
      }
   }

   private static boolean isOneOf(String value, String[] values) {
      for(int i = 0; i < values.length; i++) {
         if(values[i].equals(value)) {
            return true;
         }
      }
      return false;
   }

   /**
    * Every ID referred to must be held by an element of the document.
    */
   void afterRoot() throws SAXException {
      for(Enumeration e = this.ids.keys(); e.hasMoreElements(); ) {
         String id = (String)e.nextElement();
         if(this.ids.get(id) == Boolean.FALSE) {
            this.error("V-024", new Object[] {id});
         }
      }
   }

   void afterDocument() {
      this.ids.clear();
   }

   private class EmptyValidator extends ElementValidator {
      public void consume(String name) throws SAXException {
         error("V-033", new Object[0]);
      }

      public void text() throws SAXException {
         error("V-033", new Object[0]);
      }
   }

   /**
    * Mixed content, (#PCDATA|a|b)*: text and the element types listed.
    */
   private class MixedValidator extends ElementValidator {
      private ElementDecl element;
      private Hashtable names = new Hashtable();

      MixedValidator(ElementDecl element) {
         this.element = element;
         for(StringTokenizer st = new StringTokenizer(element.contentType, "()|* \t\r\n"); st.hasMoreTokens(); ) {
            this.names.put(st.nextToken(), element);
         }
      }

      public void consume(String name) throws SAXException {
         if(!this.names.containsKey(name)) {
            error("V-034", new Object[] {this.element.name, name, this.element.contentType});
         }
      }
   }

   /**
    * Element content: the children walk the content model, which must be complete when the
    * element ends. A null state is a model that takes no further input.
    */
   private class ChildrenValidator extends ElementValidator {
      private ElementDecl element;
      private ContentModelState state;

      ChildrenValidator(ElementDecl element) {
         this.element = element;
         this.state = new ContentModelState(element.model);
      }

      public void consume(String name) throws SAXException {
         if(this.state == null) {
            error("V-035", new Object[] {this.element.name, name});
            return;
         }
         try {
            this.state = this.state.advance(name);
         } catch (EndOfInputException e) {
            error("V-036", new Object[] {this.element.name, name});
         }
      }

      public void text() throws SAXException {
         error("V-037", new Object[] {this.element.name});
      }

      public void done() throws SAXException {
         if(this.state != null && !this.state.terminate()) {
            error("V-038", new Object[] {this.element.name});
         }
      }
   }
}
