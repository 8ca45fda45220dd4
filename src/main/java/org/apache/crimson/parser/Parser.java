package org.apache.crimson.parser;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.Charset;
import java.nio.charset.CharsetDecoder;
import java.nio.charset.CoderResult;

import org.xml.sax.ContentHandler;
import org.xml.sax.DocumentHandler;
import org.xml.sax.EntityResolver;
import org.xml.sax.ErrorHandler;
import org.xml.sax.InputSource;
import org.xml.sax.SAXException;
import org.xml.sax.ext.DeclHandler;
import org.xml.sax.ext.LexicalHandler;
import org.xml.sax.helpers.XMLReaderAdapter;

/**
 * SAX1 parser over crimson's Parser2. A byte stream is read one document at a time: each parse
 * returns after its document, and the bytes behind it stay in the stream for the next parse.
 */
public class Parser extends Parser2 implements org.xml.sax.Parser {
   private static final int BUFSIZE = 8192;
   private ContentHandler handler = null;

   public void setEntityResolver(EntityResolver resolver) {
      super.setEntityResolver(resolver);
   }

   public void setErrorHandler(ErrorHandler errorHandler) {
      super.setErrorHandler(errorHandler);
   }

   /**
    * The handler gets the events as SAX1 events.
    */
   public void setDocumentHandler(DocumentHandler documentHandler) {
      // The adapter is used only as the content handler that converts the events; its reader is
      // never asked to parse.
      XMLReaderAdapter adapter = new XMLReaderAdapter(new XMLReaderImpl());
      adapter.setDocumentHandler(documentHandler);
      this.setContentHandler(adapter);
   }

   /**
    * A SAX2 builder also gets the lexical and declaration events where it takes them, so the
    * document it builds keeps its DOCTYPE, comments and CDATA sections.
    */
   public void setDocumentHandler(ContentHandler contentHandler) {
      this.setContentHandler(contentHandler);
      if(contentHandler instanceof LexicalHandler) {
         this.setLexicalHandler((LexicalHandler)contentHandler);
      }
      if(contentHandler instanceof DeclHandler) {
         this.setDeclHandler((DeclHandler)contentHandler);
      }
   }

   void setContentHandler(ContentHandler contentHandler) {
      super.setContentHandler(contentHandler);
      this.handler = contentHandler;
   }

   public void parse(String systemId) throws SAXException, IOException {
      this.parse(new InputSource(systemId));
   }

   /**
    * A handler that throws EndOfDocumentException ends the document there: it gets endDocument()
    * and the parse returns normally.
    */
   public void parse(InputSource source) throws SAXException, IOException {
      if(source.getCharacterStream() == null && source.getByteStream() != null) {
         source = documentSource(source);
      }
      try {
         super.parse(source);
      } catch (EndOfDocumentException eode) {
         this.handler.endDocument();
      }
   }

   /**
    * Skips the white space in front of the next document and wraps the byte stream in a character
    * stream that ends each read at a '>', so no byte behind the document is taken from it.
    */
   private static InputSource documentSource(InputSource source) throws IOException {
      InputStream in = source.getByteStream();
      if(!(in instanceof XPPushbackInputStream)) {
         // kept by the source, so the bytes pushed back reach the next parse
         in = new XPPushbackInputStream(in, BUFSIZE);
         source.setByteStream(in);
      }
      XPPushbackInputStream pushback = (XPPushbackInputStream)in;
      int c;
      do {
         c = pushback.read();
      } while(c == ' ' || c == '\t' || c == '\r' || c == '\n');
      if(c != -1) {
         pushback.unread(c);
      }

      String encoding = source.getEncoding();
      InputSource document = new InputSource(new DocumentReader(pushback, encoding == null ? "UTF-8" : encoding));
      document.setPublicId(source.getPublicId());
      document.setSystemId(source.getSystemId());
      return document;
   }

   /**
    * Decodes the byte stream, each read ending at the next '>'. Closing it leaves the byte stream
    * open for the next document.
    */
   private static class DocumentReader extends Reader {
      private XPPushbackInputStream in;
      private CharsetDecoder decoder;
      // bytes read and not yet decoded: at most the start of a split character
      private ByteBuffer bytes = ByteBuffer.allocate(BUFSIZE);

      DocumentReader(XPPushbackInputStream in, String encoding) {
         this.in = in;
         this.decoder = Charset.forName(encoding).newDecoder();
      }

      public int read(char[] cbuf, int off, int len) throws IOException {
         CharBuffer chars = CharBuffer.wrap(cbuf, off, len);
         while(chars.position() == off) {
            int start = this.bytes.position();
            int n = this.in.read(this.bytes.array(), start, Math.max(1, Math.min(this.bytes.remaining(), len - start)));
            if(n < 0) {
               return -1;
            }
            int end = start + n;
            for(int i = start; i < end; i++) {
               if(this.bytes.get(i) == '>') {
                  this.in.unread(this.bytes.array(), i + 1, end - i - 1);
                  end = i + 1;
                  break;
               }
            }
            this.bytes.position(end);
            this.bytes.flip();
            CoderResult result = this.decoder.decode(this.bytes, chars, false);
            this.bytes.compact();
            if(result.isError()) {
               result.throwException();
            }
         }
         return chars.position() - off;
      }

      public void close() {
      }
   }
}
