package app.conversion;

/**
 * Builds a SOAP 1.1 request envelope: the method element in the given namespace holds one child
 * element per property, with the value XML-escaped. toString() is the request body.
 */
public class SoapRequest {

    private final StringBuilder envelope = new StringBuilder(
            "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>");
    private String namespace = "";
    private String methodName;

    public void setNamespace(String namespace) {
        // WCF contract namespaces end with a slash, as in the SOAPAction
        this.namespace = namespace.endsWith("/") ? namespace : namespace + "/";
    }

    public void setMethodName(String methodName) {
        this.methodName = methodName;
        envelope.append('<').append(methodName).append(" xmlns=\"").append(escape(namespace)).append("\">");
    }

    public void addProperty(String name, String value) {
        envelope.append('<').append(name).append('>').append(escape(value)).append("</").append(name).append('>');
    }

    public void endMethod() {
        envelope.append("</").append(methodName).append('>');
    }

    public void endEnvelope() {
        envelope.append("</s:Body></s:Envelope>");
    }

    @Override
    public String toString() {
        return envelope.toString();
    }

    private static String escape(String value) {
        return String.valueOf(value).replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;")
                .replace("\"", "&quot;").replace("'", "&apos;");
    }
}
