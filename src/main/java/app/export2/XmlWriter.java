/*
 * Builds an XML document as text in memory so it can be packed into zip archives. Chained calls
 * append to one StringBuilder, which the constructor starts with the XML declaration. Indentation
 * is tracked as a count of spaces, and a stack of open tag names lets endTag close the innermost
 * element. Once the document is complete, toBytes encodes the text and writeZip stores it as a
 * single zip entry.
 */
package app.export2;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

class XmlWriter {

  StringBuilder buffer = new StringBuilder();
  /**
   * Counts spaces, and changes in steps of three per nesting level.
   */
  private int indentLevel = 0;
  /**
   * startTag, startBlock and startNamespaceBlock push names here, and endTag pops the last one;
   * openTag and emptyTag push nothing.
   */
  List<String> tagStack = new ArrayList<>();

  public XmlWriter() {
    this(true);
  }

  /**
   * With standalone false the declaration gains standalone="no"; the default constructor leaves
   * the attribute out.
   */
  public XmlWriter(boolean standalone) {
    buffer.append("<?xml version=\"1.0\" encoding=\"UTF-8\"");
    if (!standalone) {
      buffer.append(" standalone=\"no\"");
    }
    buffer.append("?>\n");
  }

  /**
   * Writes the bytes as one complete entry and leaves the zip stream open for further entries.
   */
  public static void writeZipEntry(ZipOutputStream zip, String path, byte[] bytes) throws IOException {
    zip.putNextEntry(new ZipEntry(path));
    zip.write(bytes, 0, bytes.length);
    zip.closeEntry();
  }

  private void writeIndent() {
    for (int i = 1; i <= indentLevel; i++)
      buffer.append(" ");
  }

  public XmlWriter newline() {
    buffer.append("\n");
    return this;
  }

  /**
   * Starts a new line at the current indent before the attribute, so attributes of an open tag can
   * be placed on separate lines.
   */
  public XmlWriter newlineAttr(String name, String value) {
    newline();
    writeIndent();
    attrString(name, value);
    return this;
  }

  /**
   * Values are appended verbatim, with no escaping, so they must already be valid attribute text.
   */
  public XmlWriter attrString(String name, String value) {
    buffer.append(" ").append(name).append("=\"").append(value).append("\"");
    return this;
  }

  public XmlWriter attrInt(String name, int value) {
    buffer.append(" ").append(name).append("=\"").append(value).append("\"");
    return this;
  }

  public XmlWriter attrBool(String name, boolean value) {
    // Booleans become 1 or 0, e.g. attrBool("hidden", true) gives hidden="1".
    buffer.append(" ").append(name).append("=\"").append(value ? 1 : 0).append("\"");
    return this;
  }

  /**
   * Uses Java float formatting, so 12f is written as 12.0.
   */
  public XmlWriter attrFloat(String name, float value) {
    buffer.append(" ").append(name).append("=\"").append(value).append("\"");
    return this;
  }

  public XmlWriter closeEmptyTag() {
    buffer.append("/>\n");
    return this;
  }

  public XmlWriter emptyTag(String name) {
    writeIndent();
    buffer.append("<").append(name).append("/>\n");
    return this;
  }

  public XmlWriter increaseIndent() {
    indentLevel += 3;
    return this;
  }

  public XmlWriter decreaseIndent() {
    indentLevel -= 3;
    return this;
  }

  /**
   * Leaves the start tag open for attributes; closeStartTag must follow before any content, and
   * endTag closes the element later.
   */
  public XmlWriter startTag(String name) {
    writeIndent();
    buffer.append("<").append(name);
    tagStack.add(name);
    return this;
  }

  /**
   * Writes a complete start tag on its own line and indents the content after it, so it pairs with
   * endTag directly.
   */
  public XmlWriter startBlock(String name) {
    writeIndent();
    buffer.append("<").append(name).append(">\n");
    tagStack.add(name);
    increaseIndent();
    return this;
  }

  public XmlWriter startNamespaceBlock(String name, String namespace) {
    writeIndent();
    buffer.append("<").append(name).append(" xmlns=\"").append(namespace).append("\">\n");
    tagStack.add(name);
    increaseIndent();
    return this;
  }

  public XmlWriter emptyElementInt(String tagName, String attrName, int value) {
    emptyElement(tagName, attrName, String.valueOf(value));
    return this;
  }

  /**
   * Writes a self-closing element with one attribute and pushes nothing, so no endTag follows it.
   */
  public XmlWriter emptyElement(String tagName, String attrName, String value) {
    openTag(tagName);
    attrString(attrName, value);
    closeEmptyTag();
    return this;
  }

  public XmlWriter openTag(String name) {
    writeIndent();
    buffer.append("<").append(name);
    return this;
  }

  /**
   * Indents the content that follows; the matching endTag takes that indent back.
   */
  public XmlWriter closeStartTag() {
    buffer.append(">\n");
    increaseIndent();
    return this;
  }

  /**
   * The indent is reduced before writing so the closing tag lines up with its start tag: content
   * inside a block opened at level 0 sits at 3 spaces, and the close goes back to 0. Calling it
   * with no open tag fails on the empty stack.
   */
  public XmlWriter endTag() {
    decreaseIndent();
    writeIndent();
    int pos = tagStack.size() - 1;
    String name= tagStack.get(pos);
    buffer.append("</").append(name).append(">\n");
    tagStack.remove(pos);
    return this;
  }

  /**
   * Writes the start tag, attribute, text and end tag on one line without touching the stack or
   * the indent.
   */
  public XmlWriter textElementWithAttr(String tagName, String attnName, String attrValue, String text) {
    writeIndent();
    buffer.append("<").append(tagName);
    attrString(attnName, attrValue);
    buffer.append(">").append(text);
    buffer.append("</").append(tagName).append(">\n");
    return this;
  }

  public XmlWriter doubleElement(String name, double value) {
    writeIndent();
    buffer.append("<").append(name).append(">")
      .append(value)
      .append("</").append(name).append(">\n");
    return this;
  }

  public XmlWriter stringElement(String name, String value) {
    writeIndent();
    buffer.append("<").append(name).append(">")
      .append(value)
      .append("</").append(name).append(">\n");
    return this;
  }

  public XmlWriter intElement(String name, int value) {
    writeIndent();
    buffer.append("<").append(name).append(">")
      .append(value)
      .append("</").append(name).append(">\n");
    return this;
  }

  @Override
  public String toString() {
    return buffer.toString();
  }

  public void writeZip(ZipOutputStream zip, String path) throws IOException {
    XmlWriter.writeZipEntry(zip, path, this.toBytes());
  }

  public byte[] toBytes() {
    // UTF-8, which matches the declared encoding.
    return new StringBuffer(toString()).toString().getBytes(StandardCharsets.UTF_8);
  }

}
