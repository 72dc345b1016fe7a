// Stand-in for the remote conversion service (upload.php, MasterService CheckMobileStatuses,
// /Conversions/Output) and the pricing service (GetAndroidConfiguration, AndroidPurchaseOfferedV2),
// which cannot be reached here. One small HTTP server on 127.0.0.1 that does the real work:
// it stores uploads, converts PDF2XLS (PDFBox text -> POI .xlsx), reports job statuses, serves
// results, answers the configuration from its own settings and records purchase reports.
package com.talmelia.pdf2excel.host;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.pdfbox.Loader;
import org.apache.pdfbox.pdmodel.PDDocument;
import org.apache.pdfbox.text.PDFTextStripper;
import org.apache.poi.xssf.usermodel.XSSFSheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * Requests are dispatched in handle by method and path. An upload's multipart body is split into
 * fields, a RUNNING Job is stored under its jobID (a repeated ID replaces the earlier job), and
 * the conversion is queued on the single converter thread, so jobs convert one at a time in the
 * order they were queued. A status check parses the SOAP body and picks each element whose local
 * name is jobID followed by digits. It answers with one token per such element, in document order:
 * "FULL" plus the server address when the job is DONE, otherwise the status name, with unknown IDs
 * reported as FAILED. A result is served from /Conversions/Output/<jobID>/<name> only once its job
 * is DONE and the name matches. Job fields are volatile because the converter thread writes them
 * while the four request threads read them, and purchase reports are guarded by locking the list
 * itself.
 */
public class ConversionService {
    private static final String OUTPUT_PREFIX = "/Conversions/Output/";
    private static final String PURCHASE_MARKER = "/AndroidPurchaseOfferedV2/";
    private static final Pattern BOUNDARY = Pattern.compile("boundary=\"?([^\";]+)\"?");
    private static final Pattern FIELD_NAME = Pattern.compile("(?i)(?:^|;)\\s*name=\"([^\"]*)\"");
    private static final Pattern JOB_ID_ELEMENT = Pattern.compile("jobID\\d+");
    private static final byte[] NEWLINE = {'\n'};
    private static final ThreadFactory DAEMON = runnable -> {
        final Thread thread = new Thread(runnable, "conversion-service");
        thread.setDaemon(true);
        return thread;
    };

    private enum Status { RUNNING, DONE, FAILED }

    private static final class Job {
        final String conversion;
        final byte[] input;
        volatile Status status = Status.RUNNING;
        volatile String resultName;
        volatile byte[] result;

        Job(String conversion, byte[] input) {
            this.conversion = conversion;
            this.input = input;
        }
    }

    private final HttpServer server;
    private final ExecutorService requestPool = Executors.newFixedThreadPool(4, DAEMON);
    private final ExecutorService converter = Executors.newSingleThreadExecutor(DAEMON);
    private final Map<String, Job> jobs = new ConcurrentHashMap<>();
    private final List<List<String>> purchaseReports = new ArrayList<>();
    private volatile String offerType = "1";
    private volatile String lifetimeIndex = "10";
    private volatile String extensionIndex = "10";

    public ConversionService(int port) {
        try {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        server.setExecutor(requestPool);
        server.createContext("/", this::handle);
    }

    public ConversionService start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        requestPool.shutdownNow();
        converter.shutdownNow();
    }

    public String getAddress() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void setConfiguration(String offerType, String lifetimeIndex, String extensionIndex) {
        this.offerType = offerType;
        this.lifetimeIndex = lifetimeIndex;
        this.extensionIndex = extensionIndex;
    }

    public List<List<String>> getPurchaseReports() {
        synchronized (purchaseReports) {
            return new ArrayList<>(purchaseReports);
        }
    }

    private void handle(HttpExchange exchange) throws IOException {
        try (exchange) {
            final String path = exchange.getRequestURI().getRawPath();
            final boolean post = "POST".equals(exchange.getRequestMethod());
            final byte[] body = exchange.getRequestBody().readAllBytes();
            if (post && path.endsWith("upload.php")) {
                upload(exchange, body);
            } else if (post && path.contains("MasterService.svc")) {
                checkStatuses(exchange, body);
            } else if ("GET".equals(exchange.getRequestMethod()) && path.startsWith(OUTPUT_PREFIX)) {
                output(exchange, segments(path.substring(OUTPUT_PREFIX.length())));
            } else if (post && path.contains("/GetAndroidConfiguration/")) {
                send(exchange, "text/xml; charset=utf-8", "<string xmlns=\"http://schemas.microsoft.com/2003/10/Serialization/\"><value>"
                        + getAddress() + " " + offerType + " " + lifetimeIndex + " " + extensionIndex + "</value></string>");
            } else if (post && path.contains(PURCHASE_MARKER)) {
                synchronized (purchaseReports) {
                    purchaseReports.add(segments(path.substring(path.indexOf(PURCHASE_MARKER) + PURCHASE_MARKER.length())));
                }
                exchange.sendResponseHeaders(200, -1);
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        }
    }

    private void upload(HttpExchange exchange, byte[] body) throws IOException {
        final String contentType = exchange.getRequestHeaders().getFirst("Content-Type");
        final Matcher boundary = BOUNDARY.matcher(contentType == null ? "" : contentType);
        final Map<String, byte[]> fields = boundary.find() ? parseMultipart(body, boundary.group(1)) : Map.of();
        final byte[] file = fields.get("filedata");
        final String jobId = text(fields.get("jobID"));
        if (file == null || jobId.isEmpty()) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        final Job job = new Job(text(fields.get("conversion")), file);
        jobs.put(jobId, job);
        exchange.sendResponseHeaders(200, -1);
        converter.execute(() -> convert(job));
    }

    private static void convert(Job job) {
        if (!"PDF2XLS".equals(job.conversion)) {
            job.status = Status.FAILED;
            return;
        }
        try (PDDocument pdf = Loader.loadPDF(job.input); XSSFWorkbook workbook = new XSSFWorkbook()) {
            final XSSFSheet sheet = workbook.createSheet();
            int row = 0;
            for (String line : new PDFTextStripper().getText(pdf).split("\\R")) {
                if (!line.isBlank()) {
                    sheet.createRow(row++).createCell(0).setCellValue(line.strip());
                }
            }
            final ByteArrayOutputStream out = new ByteArrayOutputStream();
            workbook.write(out);
            job.result = out.toByteArray();
            job.resultName = "file.xlsx";
            job.status = Status.DONE;
        } catch (Throwable e) {
            job.status = Status.FAILED;
        }
    }

    private void checkStatuses(HttpExchange exchange, byte[] body) throws IOException {
        final List<String> tokens = new ArrayList<>();
        try {
            final DocumentBuilderFactory factory = DocumentBuilderFactory.newInstance();
            factory.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
            final NodeList elements = factory.newDocumentBuilder().parse(new ByteArrayInputStream(body)).getElementsByTagName("*");
            for (int i = 0; i < elements.getLength(); i++) {
                final Element element = (Element) elements.item(i);
                final String name = element.getTagName();
                if (JOB_ID_ELEMENT.matcher(name.substring(name.indexOf(':') + 1)).matches()) {
                    final Job job = jobs.get(element.getTextContent().trim());
                    final Status status = job == null ? Status.FAILED : job.status;
                    tokens.add(status == Status.DONE ? "FULL " + getAddress() : status.name());
                }
            }
        } catch (Exception e) {
            exchange.sendResponseHeaders(400, -1);
            return;
        }
        send(exchange, "text/xml; charset=utf-8", "<s:Envelope xmlns:s=\"http://schemas.xmlsoap.org/soap/envelope/\"><s:Body>"
                + "<CheckMobileStatusesResponse xmlns=\"http://tempuri.org/\">"
                + "<CheckMobileStatusesResult xmlns:a=\"http://schemas.datacontract.org/2004/07/MasterService\">"
                + "<a:retVal>" + String.join(" ", tokens) + "</a:retVal>"
                + "</CheckMobileStatusesResult></CheckMobileStatusesResponse></s:Body></s:Envelope>");
    }

    private void output(HttpExchange exchange, List<String> segments) throws IOException {
        final Job job = segments.size() == 2 ? jobs.get(segments.get(0)) : null;
        final byte[] result = job == null || job.status != Status.DONE ? null : job.result;
        if (result == null || !segments.get(1).equals(job.resultName)) {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.getResponseHeaders().set("Content-Type", "application/vnd.openxmlformats-officedocument.spreadsheetml.sheet");
        exchange.sendResponseHeaders(200, result.length);
        exchange.getResponseBody().write(result);
    }

    private static void send(HttpExchange exchange, String contentType, String text) throws IOException {
        final byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(200, bytes.length);
        exchange.getResponseBody().write(bytes);
    }

    // Parts are separated by "--boundary" lines; line ends are "\n" (as the client sends) or "\r\n",
    // told apart by the first boundary line.
    private static Map<String, byte[]> parseMultipart(byte[] body, String boundary) {
        final Map<String, byte[]> fields = new HashMap<>();
        final byte[] data = new byte[body.length + 1];
        data[0] = '\n';
        System.arraycopy(body, 0, data, 1, body.length);
        final byte[] delimiter = ("\n--" + boundary).getBytes(StandardCharsets.ISO_8859_1);
        int at = indexOf(data, delimiter, 0);
        final boolean crlf = at >= 0 && at + delimiter.length < data.length && data[at + delimiter.length] == '\r';
        while (at >= 0) {
            int pos = at + delimiter.length;
            final int next = indexOf(data, delimiter, pos);
            if (next < 0) {
                break;
            }
            String name = null;
            while (pos < next) {
                final int eol = indexOf(data, NEWLINE, pos);
                if (eol < 0 || eol > next) {
                    break;
                }
                final String line = new String(data, pos, eol - pos, StandardCharsets.UTF_8).strip();
                pos = eol + 1;
                final Matcher matcher = FIELD_NAME.matcher(line);
                if (line.regionMatches(true, 0, "Content-Disposition:", 0, 20) && matcher.find()) {
                    name = matcher.group(1);
                } else if (line.isEmpty() && name != null) {
                    break;
                }
            }
            final int end = crlf && next > pos && data[next - 1] == '\r' ? next - 1 : next;
            if (name != null && pos <= end) {
                fields.put(name, Arrays.copyOfRange(data, pos, end));
            }
            at = next;
        }
        return fields;
    }

    private static int indexOf(byte[] data, byte[] pattern, int from) {
        for (int i = from; i <= data.length - pattern.length; i++) {
            if (Arrays.equals(data, i, i + pattern.length, pattern, 0, pattern.length)) {
                return i;
            }
        }
        return -1;
    }

    private static String text(byte[] value) {
        return value == null ? "" : new String(value, StandardCharsets.UTF_8).trim();
    }

    private static List<String> segments(String rawPath) {
        final List<String> segments = new ArrayList<>();
        for (String segment : rawPath.split("/", -1)) {
            segments.add(URLDecoder.decode(segment.replace("+", "%2B"), StandardCharsets.UTF_8));
        }
        return segments;
    }
}
