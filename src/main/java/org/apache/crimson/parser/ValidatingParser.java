package org.apache.crimson.parser;

/**
 * The project's Parser with Parser2's validation turned on.
 */
public class ValidatingParser extends Parser {
   public ValidatingParser() {
      this.setIsValidating(true);
   }
}
