/*
 * Restores an index from a zip in the export layout. It unpacks settings.json, mapping.json and
 * data.ndjson into a temporary directory, reads the exported index name from the settings and
 * picks a target name. It then creates the index with cleaned settings and the mappings,
 * bulk-loads the documents and, in one case, adds an alias. The target name comes from the zip
 * file name; when the exported name ends in an underscore plus 13 digits, the index gets a fresh
 * timestamped name and the zip name becomes its alias. Errors are printed rather than thrown.
 */
package de.solnotor.bpc.cli;

import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.fasterxml.jackson.databind.node.ObjectNode;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Date;
import java.util.Iterator;
import java.util.regex.Pattern;
import java.util.zip.ZipEntry;
import java.util.zip.ZipInputStream;

import org.apache.hc.core5.http.ContentType;
import org.apache.hc.core5.http.io.entity.StringEntity;
import org.opensearch.client.Request;
import org.opensearch.client.Response;
import org.opensearch.client.RestHighLevelClient;

class OpenSearchImportIndexAction {

    /**
     * Number of documents per _bulk request; each document adds two lines, so a full batch is 2000
     * NDJSON lines.
     */
    private static final int BULK_BATCH_SIZE = 1000;
    private final RestHighLevelClient client;
    private final ObjectMapper mapper;

    // Indexname, der mit "_" und einem 13-stelligen Zeitstempel endet
    private static final Pattern BPC_TIMESTAMP_PATTERN = Pattern.compile(".*_\\d{13}$");

    public OpenSearchImportIndexAction(RestHighLevelClient client) {
        this.client = client;
        this.mapper = new ObjectMapper();
    }

    /**
     * When the zip is missing nothing is created; the method only prints an error and returns.
     */
    public void importIndexFromZipFile(File zipFile) {
        if (!zipFile.exists()) {
            System.err.println("Error: Zip file not found at path: " + zipFile.getAbsolutePath());
            return;
        }

        // This logical name drives both naming cases below; the name stored inside the archive is
        // used only to look up entries in the JSON files.
        String logicalName = extractIndexNameFromZipFile(zipFile);
        Path tempDir = null;

        try {
            System.out.println("Extracting archive...");
            tempDir = Files.createTempDirectory("opensearch_import_" + logicalName);
            unzip(zipFile, tempDir);

            // --- Logik zur Bestimmung des Zielnamens ---
            Path settingsPath = tempDir.resolve("settings.json");
            // Null here means settings.json was missing or had no top-level key.
            String originalPhysicalName = determineOriginalPhysicalName(settingsPath);

            if (originalPhysicalName == null) {
                System.err.println("Error: Could not determine original index name from settings.json. Is the file empty?");
                return;
            }

            String targetPhysicalName;
            String targetAlias;

            // Prüfen auf BPC Timestamp Pattern (z.B. "customers_1764570889110")
            if (BPC_TIMESTAMP_PATTERN.matcher(originalPhysicalName).matches()) {
                // FALL 1: Timestamp Pattern erkannt -> Neuer physischer Name + Alias
                // Wir ignorieren den alten Timestamp-Namen bewusst beim Import!
                targetPhysicalName = logicalName + "_" + new Date().getTime();
                // Example: customers.zip holding an export of customers_1764570889110 gives a new
                // index customers_<current epoch millis> and the alias customers; the 13-digit
                // suffix from the export is not reused.
                targetAlias = logicalName;

                System.out.println("Detected BPC Timestamp pattern in export: " + originalPhysicalName);
                System.out.println("  > New physical name: " + targetPhysicalName);
                System.out.println("  > New alias:         " + targetAlias);
            } else {
                // FALL 2: Normales Verhalten -> Exakter Name wiederherstellen
                targetPhysicalName = logicalName;
                // A null alias marks this branch, and later steps skip both the alias check and
                // alias creation.
                targetAlias = null;
                System.out.println("Standard index pattern detected.");
                System.out.println("  > Target Name: " + targetPhysicalName);
            }
            // ---------------------------------------------

            // 1. Existenz-Checks
            if (indexExists(targetPhysicalName)) {
                // Checked before anything is created, so an abort here leaves the cluster
                // unchanged while the finally block still removes the temp directory.
                System.err.println("Error: Target index '" + targetPhysicalName + "' already exists. Import aborted.");
                return;
            }
            // In the timestamp case the index name is freshly made, so this alias check decides
            // whether an earlier import under the same logical name blocks this one.
            if (targetAlias != null && aliasExists(targetAlias)) {
                System.err.println("Error: Target alias '" + targetAlias + "' already exists. Import aborted.");
                return;
            }

            // 2. Settings bereinigen und Metadaten extrahieren
            JsonNode settings = readAndCleanSettings(settingsPath, originalPhysicalName);
            // Both files are looked up under the exported index name, not the target name, because
            // that is the key the exported responses use.
            JsonNode mappings = readAndExtractMappings(tempDir.resolve("mapping.json"), originalPhysicalName);

            // 3. Index erstellen
            System.out.println("Creating index '" + targetPhysicalName + "'...");
            createIndex(targetPhysicalName, settings, mappings);

            // 4. Daten importieren
            System.out.println("Importing data...");
            // Data goes in only after the index exists with its mappings, so documents are indexed
            // against the restored field definitions.
            importData(targetPhysicalName, tempDir.resolve("data.ndjson"));

            // 5. Alias erstellen (Nur wenn BPC-Timestamp Fall zutrifft)
            if (targetAlias != null) {
                System.out.println("Creating alias '" + targetAlias + "' -> '" + targetPhysicalName + "'...");
                // Created last, so the alias points at the index only after its data has been
                // loaded.
                createAlias(targetPhysicalName, targetAlias);
            }

            System.out.println("Import completed successfully.");

        } catch (Exception e) {
            System.err.println("Error during import: " + e.getMessage());
            e.printStackTrace();
        } finally {
            // Also runs after the early returns inside try, so every exit after the temp directory
            // was made tries to remove it.
            if (tempDir != null) {
                System.out.println("Cleaning up temporary files...");
                deleteDirectory(tempDir.toFile());
            }
        }
    }

    /**
     * Extrahiert den logischen Namen (z.B. 'customers') aus dem Zip-Dateinamen.
     * Entfernt die Endung .zip und macht alles lowercase.
     */
    private String extractIndexNameFromZipFile(File zipFile) {
        String fileName = zipFile.getName();
        // Only the last extension is cut: Customers.v2.zip becomes customers.v2, and a name with
        // no dot is kept whole before lowercasing.
        String logicalName = fileName.contains(".")
                ? fileName.substring(0, fileName.lastIndexOf('.'))
                : fileName;
        return logicalName.toLowerCase();
    }

    /**
     * Liest den ursprünglichen Indexnamen aus der settings.json.
     * Es nutzt die Annahme, dass der Schlüssel in der Map der Indexname ist.
     */
    private String determineOriginalPhysicalName(Path settingsFilePath) throws IOException {
        if (!Files.exists(settingsFilePath)) {
            return null;
        }

        JsonNode root = mapper.readTree(settingsFilePath.toFile());

        // Wir nehmen einfach den ersten Key im Objekt.
        Iterator<String> fieldNames = root.fieldNames();
        // The export stores the GET /<index>/_settings response, whose top-level keys are index
        // names; only the first key is used, so an archive holding several indices yields just
        // one.
        if (fieldNames.hasNext()) {
            return fieldNames.next();
        }
        return null;
    }

    private JsonNode readAndCleanSettings(Path settingsFilePath, String originalIndexName) throws IOException {
        // Returning null leaves settings out of the create request, so the server applies its
        // defaults.
        if (!Files.exists(settingsFilePath)) return null;

        JsonNode root = mapper.readTree(settingsFilePath.toFile());
        JsonNode indexNode = root.get(originalIndexName);

        if (indexNode == null) return null;

        // Settings extrahieren
        JsonNode settingsNode = indexNode.path("settings");
        if (settingsNode.isMissingNode()) return null;

        // Jackson deepCopy für Mutabilität
        ObjectNode mutableSettings = (ObjectNode) settingsNode.deepCopy();
        // path returns a missing node rather than null, so the isObject check below also covers an
        // absent index block.
        JsonNode indexSettingsNode = mutableSettings.path("index");

        if (indexSettingsNode.isObject()) {
            ObjectNode indexSettings = (ObjectNode) indexSettingsNode;
            // Drops values that describe the exported index itself, such as its creation time,
            // identity, version and given name, along with the store block, so the new index gets
            // its own.
            indexSettings.remove("creation_date");
            indexSettings.remove("uuid");
            indexSettings.remove("version");
            indexSettings.remove("provided_name");
            indexSettings.remove("store");
        }

        return mutableSettings;
    }

    private JsonNode readAndExtractMappings(Path mappingsFilePath, String originalIndexName) throws IOException {
        if (!Files.exists(mappingsFilePath)) return null;

        JsonNode root = mapper.readTree(mappingsFilePath.toFile());
        JsonNode indexNode = root.get(originalIndexName);

        if (indexNode == null) return null;

        // Returns only the mappings object under the exported name, dropping the outer key by
        // index name, since the create body takes the mappings object directly.
        return indexNode.path("mappings");
    }

    private void createIndex(String indexName, JsonNode settings, JsonNode mappings) throws IOException {
        Request request = new Request("PUT", "/" + indexName);

        ObjectNode body = mapper.createObjectNode();
        // Absent parts are left out of the body, so with neither present the index is created from
        // an empty object with server defaults.
        if (settings != null) body.set("settings", settings);
        if (mappings != null) body.set("mappings", mappings);

        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        client.getLowLevelClient().performRequest(request);
    }

    private void createAlias(String indexName, String aliasName) throws IOException {
        Request request = new Request("POST", "/_aliases");

        ObjectNode addAction = mapper.createObjectNode();
        addAction.put("index", indexName);
        addAction.put("alias", aliasName);

        ObjectNode addWrapper = mapper.createObjectNode();
        addWrapper.set("add", addAction);

        ObjectNode body = mapper.createObjectNode();
        // Sends a single add action in the actions array that the _aliases endpoint expects.
        body.putArray("actions").add(addWrapper);

        request.setEntity(new StringEntity(body.toString(), ContentType.APPLICATION_JSON));
        client.getLowLevelClient().performRequest(request);
    }

    private void importData(String indexName, Path dataFile) throws IOException {
        // A missing data file still leaves the newly created index in place, just empty.
        if (!Files.exists(dataFile)) {
            System.out.println("No data file found, skipping data import.");
            return;
        }

        try (BufferedReader reader = Files.newBufferedReader(dataFile, StandardCharsets.UTF_8)) {
            StringBuilder bulkRequest = new StringBuilder();
            String line;
            int count = 0;
            int total = 0;

            while ((line = reader.readLine()) != null) {
                // Blank lines are skipped and are not counted in the total.
                if (line.trim().isEmpty()) continue;

                JsonNode hit = mapper.readTree(line);
                // asText never returns null, so an absent _id comes out empty and takes the else
                // branch, letting the server assign an id.
                String id = hit.path("_id").asText();
                JsonNode source = hit.path("_source");

                // Index und ID als JSON-Strings maskieren
                if (id != null && !id.isEmpty()) {
                    // writeValueAsString quotes and escapes the values, so quotes or backslashes
                    // in an index name or id cannot break the action line.
                    bulkRequest.append("{\"index\":{\"_index\":").append(mapper.writeValueAsString(indexName)).append(", \"_id\": ").append(mapper.writeValueAsString(id)).append("}}\n");
                } else {
                    bulkRequest.append("{\"index\":{\"_index\":").append(mapper.writeValueAsString(indexName)).append("}}\n");
                }
                // Each document adds an action line and a source line, both ending in a newline,
                // because the bulk format requires the last line to be terminated too.
                bulkRequest.append(source.toString()).append("\n");
                count++;
                total++;

                // Example: 2500 documents send batches at 1000 and 2000, printing two dots, then
                // the remaining 500 after the loop; total reports 2500.
                if (count >= BULK_BATCH_SIZE) {
                    sendBulkRequest(bulkRequest);
                    bulkRequest.setLength(0);
                    count = 0;
                    System.out.print(".");
                }
            }

            if (!bulkRequest.isEmpty()) {
                sendBulkRequest(bulkRequest);
            }
            // Also reached with zero documents, in which case no bulk request has been sent.
            System.out.println("\nImported " + total + " documents.");
        }
    }

    private void sendBulkRequest(StringBuilder bulkData) throws IOException {
        Request request = new Request("POST", "/_bulk");
        request.setEntity(new StringEntity(bulkData.toString(), ContentType.APPLICATION_JSON));
        Response response = client.getLowLevelClient().performRequest(request);

        // A status of 300 or above aborts the import at this batch; batches already sent stay
        // indexed.
        if (response.getStatusLine().getStatusCode() >= 300) {
            throw new IOException("Bulk request failed: " + response.getStatusLine().getReasonPhrase());
        }
        // A success status can still carry rejected documents, such as mapping conflicts; then
        // "errors" is true and the first document's error is reported.
        JsonNode result = mapper.readTree(response.getEntity().getContent());
        if (result.path("errors").asBoolean()) {
            throw new IOException("Bulk request rejected documents: " + result.findValue("error"));
        }
    }

    private boolean indexExists(String indexName) {
        Request request = new Request("HEAD", "/" + indexName);
        try {
            Response response = client.getLowLevelClient().performRequest(request);
            // Only a 200 reply counts as existing; any other status, or any exception such as a
            // failed connection, is read as absent, so the import continues to the create step.
            return response.getStatusLine().getStatusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private boolean aliasExists(String aliasName) {
        // Same rule as indexExists: only a 200 reply on the alias path counts as existing.
        Request request = new Request("HEAD", "/_alias/" + aliasName);
        try {
            Response response = client.getLowLevelClient().performRequest(request);
            return response.getStatusLine().getStatusCode() == 200;
        } catch (Exception e) {
            return false;
        }
    }

    private void unzip(File zipFile, Path destDir) throws IOException {
        try (ZipInputStream zis = new ZipInputStream(new FileInputStream(zipFile))) {
            ZipEntry zipEntry = zis.getNextEntry();
            while (zipEntry != null) {
                // Every entry path goes through newFile's containment check before anything is
                // written.
                File newFile = newFile(destDir.toFile(), zipEntry);
                if (zipEntry.isDirectory()) {
                    if (!newFile.isDirectory() && !newFile.mkdirs()) {
                        throw new IOException("Failed to create dir " + newFile);
                    }
                } else {
                    File parent = newFile.getParentFile();
                    // Parent folders are created for files whose directory entries are absent or
                    // come later in the archive.
                    if (!parent.isDirectory() && !parent.mkdirs()) {
                        throw new IOException("Failed to create dir " + parent);
                    }
                    try (FileOutputStream fos = new FileOutputStream(newFile)) {
                        // transferTo reads only up to the end of the current entry, so each file
                        // receives just its own bytes.
                        zis.transferTo(fos);
                    }
                }
                zipEntry = zis.getNextEntry();
            }
        }
    }

    private File newFile(File destinationDir, ZipEntry zipEntry) throws IOException {
        File destFile = new File(destinationDir, zipEntry.getName());
        String destDirPath = destinationDir.getCanonicalPath();
        String destFilePath = destFile.getCanonicalPath();
        // Both paths are canonical, so .. segments are resolved before comparing. The separator
        // matters: with target /tmp/a, the entry ../ab/f resolves to /tmp/ab/f, which starts with
        // /tmp/a but not /tmp/a/, and is rejected.
        if (!destFilePath.startsWith(destDirPath + File.separator)) {
            throw new IOException("Entry is outside of the target dir: " + zipEntry.getName());
        }
        return destFile;
    }

    private void deleteDirectory(File file) {
        // Children are removed first because File.delete cannot remove a non-empty directory;
        // failed deletions are ignored.
        if (file.isDirectory()) {
            File[] entries = file.listFiles();
            if (entries != null) {
                for (File entry : entries) {
                    deleteDirectory(entry);
                }
            }
        }
        file.delete();
    }
}
