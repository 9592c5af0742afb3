/*
 * Exports one index into <indexName>.zip in the working directory. The raw _settings and _mapping
 * responses are saved to settings.json and mapping.json, and every document is streamed through
 * the scroll API into data.ndjson. The three files are then zipped and the loose copies deleted.
 * The order matters because the zip step reads the fixed-name files that the earlier steps wrote.
 * Errors are printed to stderr and are not thrown to the caller.
 */
package de.solnotor.bpc.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.BufferedWriter;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.opensearch.client.RestHighLevelClient;

class OpenSearchExportIndexAction {

    private final RestHighLevelClient client;

    private final ObjectMapper mapper;

    public OpenSearchExportIndexAction(RestHighLevelClient client) {
        this.client = client;
        // One mapper serves the whole export; it parses the search responses and builds the scroll
        // request bodies.
        this.mapper = new ObjectMapper();
    }

    /**
     * Führt den Export-Prozess für einen Index durch.
     * Erstellt settings.json, mapping.json, data.ndjson und komprimiert diese zu <indexName>.zip.
     *
     * @param indexName Name des zu exportierenden Index
     */
    public void exportIndex(String indexName) {
        System.out.println("Exporting index: " + indexName);

        try {
            // Settings und Mapping exportieren
            System.out.println("- Exporting settings...");
            // The settings and mapping responses are stored unchanged, still keyed by index name,
            // which is the shape the import side looks up again.
            exportEndpointToFile(indexName, "_settings", "settings.json");

            System.out.println("- Exporting mapping...");
            exportEndpointToFile(indexName, "_mapping", "mapping.json");

            // Daten mit Scroll API exportieren
            System.out.println("- Exporting data...");
            exportDataUsingScroll(indexName, "data.ndjson");

            // Alle Dateien in eine Zip-Datei komprimieren
            String zipFileName = indexName + ".zip";
            System.out.println("- Compressing files to " + zipFileName + "...");
            // Must follow the three writes, since the archive is built from the files just left in
            // the working directory.
            createZipArchive(zipFileName, "settings.json", "mapping.json", "data.ndjson");

            // Temporäre Dateien löschen
            System.out.println("- Cleaning up temporary files...");
            // Runs only after the zip has been written; deleteIfExists tolerates a file that was
            // never created.
            Files.deleteIfExists(Paths.get("settings.json"));
            Files.deleteIfExists(Paths.get("mapping.json"));
            Files.deleteIfExists(Paths.get("data.ndjson"));

            System.out.println("Export completed successfully: " + zipFileName);
        } catch (Exception e) {
            // Failures are printed here rather than propagated, so the method returns normally
            // even when the export stopped partway.
            System.err.println("Error during export: " + e.getMessage());
            e.printStackTrace();
        }
    }

    /**
     * Holt einen Endpunkt und speichert die Antwort in einer Datei.
     */
    private void exportEndpointToFile(String indexName, String endpointSuffix, String filename) throws IOException {
        // Uses the low-level client so the response body can be copied byte for byte without
        // mapping it to typed objects.
        Request request = new Request("GET", "/" + indexName + "/" + endpointSuffix);
        Response response = client.getLowLevelClient().performRequest(request);

        try (InputStream is = response.getEntity().getContent();
             FileOutputStream fos = new FileOutputStream(filename)) {
            is.transferTo(fos);
        }
    }

    /**
     * Exportiert Daten mit der OpenSearch Scroll API im NDJSON-Format.
     */
    private void exportDataUsingScroll(String indexName, String filename) throws IOException {
        try (BufferedWriter writer = Files.newBufferedWriter(Paths.get(filename), StandardCharsets.UTF_8)) {
            // Initialen Such-Request senden
            Request initialRequest = new Request("POST", "/" + indexName + "/_search");
            // Keeps the server-side scroll context alive for one minute between calls; each
            // follow-up request asks for the same window again.
            initialRequest.addParameter("scroll", "1m");

            String initialBody = """
                {
                    "size":1000,
                    "query": {
                        "match_all": {}
                    }
                }
                """;
            initialRequest.setEntity(new StringEntity(initialBody, ContentType.APPLICATION_JSON));

            Response response = client.getLowLevelClient().performRequest(initialRequest);
            JsonNode rootNode = mapper.readTree(response.getEntity().getContent());

            String scrollId = rootNode.path("_scroll_id").asText();
            JsonNode hits = rootNode.path("hits").path("hits");

            // Ersten Batch in NDJSON schreiben
            writeHits(writer, hits);

            // Scrollen bis keine Ergebnisse mehr kommen
            while (hits.isArray() && !hits.isEmpty()) {
                // The loop stops on the first empty page. For 2500 documents the search returns
                // 1000, and the scroll calls return 1000, 500 and then 0, so three scroll requests
                // are made and 2500 lines are written.
                Request scrollRequest = new Request("POST", "/_search/scroll");
                String scrollBody = mapper.createObjectNode()
                        .put("scroll", "1m")
                        .put("scroll_id", scrollId)
                        .toString();

                scrollRequest.setEntity(new StringEntity(scrollBody, ContentType.APPLICATION_JSON));

                response = client.getLowLevelClient().performRequest(scrollRequest);
                rootNode = mapper.readTree(response.getEntity().getContent());

                // The scroll id is replaced after every response, so the next request always uses
                // the id most recently returned.
                scrollId = rootNode.path("_scroll_id").asText();
                hits = rootNode.path("hits").path("hits");

                writeHits(writer, hits);
            }

            // Frees the scroll context on the server instead of leaving it open until it times out.
            Request clearRequest = new Request("DELETE", "/_search/scroll");
            clearRequest.setEntity(new StringEntity(mapper.createObjectNode().put("scroll_id", scrollId).toString(), ContentType.APPLICATION_JSON));
            client.getLowLevelClient().performRequest(clearRequest);
        }
    }

    private void writeHits(BufferedWriter writer, JsonNode hitsArray) throws IOException {
        // Each whole hit, with its _index, _id and _source, becomes one compact JSON line; a
        // non-array node writes nothing.
        if (hitsArray.isArray()) {
            for (JsonNode hit : hitsArray) {
                writer.write(hit.toString());
                writer.newLine();
            }
        }
    }

    /**
     * Erstellt eine Zip-Datei aus den angegebenen Dateien.
     */
    private void createZipArchive(String zipFilename, String... files) throws IOException {
        try (FileOutputStream fos = new FileOutputStream(zipFilename);
             ZipOutputStream zos = new ZipOutputStream(fos)) {

            for (String file : files) {
                Path filePath = Paths.get(file);
                // Files that are absent are skipped without error, so the archive may hold fewer
                // than three entries.
                if (Files.exists(filePath)) {
                    // Entries use the bare file name, so the files sit at the archive root, where
                    // the importer resolves them after unpacking.
                    ZipEntry zipEntry = new ZipEntry(file);
                    zos.putNextEntry(zipEntry);
                    Files.copy(filePath, zos);
                    zos.closeEntry();
                }
            }
        }
    }
}
