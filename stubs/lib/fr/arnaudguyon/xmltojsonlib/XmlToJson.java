// Replacement for the XML-to-JSON library, which no registry here serves. The root element is the
// one key; child elements and attributes are members, repeated siblings a JSONArray, and an element
// with only text a string.
package fr.arnaudguyon.xmltojsonlib;

import java.io.ByteArrayInputStream;
import java.nio.charset.StandardCharsets;

import javax.xml.parsers.DocumentBuilderFactory;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.w3c.dom.Element;
import org.w3c.dom.NamedNodeMap;
import org.w3c.dom.Node;

public class XmlToJson {
  private final JSONObject json;

  private XmlToJson(JSONObject json) {
    this.json = json;
  }

  public JSONObject toJson() {
    return json;
  }

  private static Object convert(Element element) throws JSONException {
    JSONObject obj = new JSONObject();
    NamedNodeMap attributes = element.getAttributes();
    for (int i = 0; i < attributes.getLength(); i++) {
      obj.put(attributes.item(i).getNodeName(), attributes.item(i).getNodeValue());
    }
    StringBuilder text = new StringBuilder();
    for (Node n = element.getFirstChild(); n != null; n = n.getNextSibling()) {
      if (n instanceof Element) {
        String name = n.getNodeName();
        Object value = convert((Element) n);
        Object existing = obj.opt(name);
        if (existing instanceof JSONArray) {
          ((JSONArray) existing).put(value);
        } else if (existing != null) {
          obj.put(name, new JSONArray().put(existing).put(value));
        } else {
          obj.put(name, value);
        }
      } else if (n.getNodeType() == Node.TEXT_NODE || n.getNodeType() == Node.CDATA_SECTION_NODE) {
        text.append(n.getNodeValue());
      }
    }
    String content = text.toString().trim();
    if (obj.length() == 0) {
      return content;
    }
    if (!content.isEmpty()) {
      obj.put("content", content);
    }
    return obj;
  }

  /**
   * This Builder takes only an XML string and offers no settings, unlike the library's Builder,
   * which can also force paths into lists and rename attributes or the "content" key.
   */
  public static class Builder {
    private final String xml;

    public Builder(String xml) {
      this.xml = xml;
    }

    public XmlToJson build() {
      try {
        Element root = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new ByteArrayInputStream(xml.getBytes(StandardCharsets.UTF_8))).getDocumentElement();
        return new XmlToJson(new JSONObject().put(root.getNodeName(), convert(root)));
      } catch (Exception e) {
        return new XmlToJson(null);
      }
    }
  }
}
