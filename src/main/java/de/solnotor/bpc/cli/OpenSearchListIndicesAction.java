/*
 * Prints a table of the indices listed by _cat/indices. It fetches the _cat/indices and
 * _cat/aliases listings as JSON through the low-level client, sorts the indices by name and
 * attaches each index's aliases. It then renders one row per index with health, state, shard,
 * replica, document-count and size columns. Sizes are requested as raw bytes and are formatted for
 * display only at render time.
 */
package de.solnotor.bpc.cli;

import com.fasterxml.jackson.databind.ObjectMapper;
import com.github.freva.asciitable.AsciiTable;
import com.github.freva.asciitable.Column;
import com.github.freva.asciitable.HorizontalAlign;

import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.apache.commons.io.FileUtils;
import org.opensearch.client.Request;
import org.opensearch.client.RestHighLevelClient;

class OpenSearchListIndicesAction {

    private final RestHighLevelClient client;

    public OpenSearchListIndicesAction(RestHighLevelClient client) {
        this.client = client;
    }

    public void listIndices() throws IOException {
        // Each row is a map of _cat column names to values; sorting on the index column makes the
        // table order independent of the server's order.
        List<Map<String, Object>> indices = getIndexCatalog(client);

        // Nach Indexname sortieren
        indices.sort(Comparator.comparing(m -> (String)m.get("index")));

        // Maps each index name to its alias names joined by commas; indices without an alias have
        // no entry.
        Map<String, String> aliasMap = getAliasCatalog(client);

        // Each column reads one _cat field from the row map; the alias column shows [] for an
        // index with no entry in the alias map.
        String table = AsciiTable.getTable(AsciiTable.BASIC_ASCII_NO_DATA_SEPARATORS, indices,
                Arrays.asList(
                        new Column()
                                .header("Health")
                                .dataAlign(HorizontalAlign.LEFT)
                                .with(row -> (String) row.get("health")),
                        new Column()
                                .header("State")
                                .dataAlign(HorizontalAlign.LEFT)
                                .with(row -> (String) row.get("status")),
                        new Column()
                                .header("Index")
                                .dataAlign(HorizontalAlign.LEFT)
                                .with(row -> (String) row.get("index")),
                        new Column()
                                .header("Alias")
                                .dataAlign(HorizontalAlign.LEFT)
                                .with(row -> aliasMap.getOrDefault((String) row.get("index"), "[]")),
                        new Column()
                                .header("Shards")
                                .headerAlign(HorizontalAlign.RIGHT)
                                .dataAlign(HorizontalAlign.RIGHT)
                                .with(row -> (String) row.get("pri")),
                        new Column()
                                .header("Replicas")
                                .headerAlign(HorizontalAlign.RIGHT)
                                .dataAlign(HorizontalAlign.RIGHT)
                                .with(row -> (String) row.get("rep")),
                        new Column()
                                .header("Docs Count")
                                .headerAlign(HorizontalAlign.RIGHT)
                                .dataAlign(HorizontalAlign.RIGHT)
                                .with(row -> (String) row.get("docs.count")),
                        new Column()
                                .header("Docs Deleted")
                                .headerAlign(HorizontalAlign.RIGHT)
                                .dataAlign(HorizontalAlign.RIGHT)
                                .with(row -> (String) row.get("docs.deleted")),
                        new Column()
                                .header("Store Size")
                                .headerAlign(HorizontalAlign.RIGHT)
                                .dataAlign(HorizontalAlign.RIGHT)
                                .with(row -> humanReadableByteCount(row.get("store.size"))),
                        new Column()
                                .header("Pri Store Size")
                                .headerAlign(HorizontalAlign.RIGHT)
                                .dataAlign(HorizontalAlign.RIGHT)
                                .with(row -> humanReadableByteCount(row.get("pri.store.size")))));
        System.out.println(table);
    }

    private List<Map<String, Object>> getIndexCatalog(RestHighLevelClient client) throws IOException {
        // bytes=b makes the size columns plain byte counts, which humanReadableByteCount then
        // formats.
        try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream(client, "/_cat/indices", Map.of("bytes", "b"))) {
            ObjectMapper mapper = new ObjectMapper();
            // Read as an untyped list of maps; each _cat row becomes one map, and the column
            // lambdas cast its values to String.
            return mapper.readValue(inputStream, List.class);
        }
    }

    private Map<String, String> getAliasCatalog(RestHighLevelClient client) throws IOException {
        try (InputStream inputStream = openOpenSearchGetEndpointAsJsonInputStream(client, "/_cat/aliases", null)) {
            ObjectMapper mapper = new ObjectMapper();
            List<Map<String, String>> rawAliases = mapper.readValue(inputStream, List.class);
            // Example: rows {index: logs_1, alias: logs} and {index: logs_1, alias: current} give
            // logs_1 -> "logs, current", joined in response order.
            return rawAliases.stream()
                    .collect(Collectors.groupingBy(
                            m -> m.get("index"),
                            Collectors.mapping(m -> m.get("alias"),
                                    Collectors.joining(", "))
                    ));
        }
    }

    private InputStream openOpenSearchGetEndpointAsJsonInputStream(RestHighLevelClient client, String endpoint, Map<String, String> additionalParameters) throws IOException {
        Request req = new Request("GET", endpoint);
        // format=json makes the _cat endpoints return a JSON array of objects instead of a text
        // table.
        req.addParameter("format", "json");
        if (additionalParameters != null) {
            // Null means no parameters beyond the format.
            for (String name : additionalParameters.keySet()) {
                String value = additionalParameters.get(name);
                req.addParameter(name, value);
            }
        }
        // The caller owns the returned stream and must close it; both callers do so with
        // try-with-resources.
        return client.getLowLevelClient().performRequest(req).getEntity().getContent();
    }

    private String humanReadableByteCount(Object bytesObj) {
        // A missing size renders as an empty cell instead of failing the row.
        if (bytesObj == null) {
            return "";
        }
        String bytesObjAsString = String.valueOf(bytesObj);
        try {
            long bytes = Long.parseLong(bytesObjAsString);
            // byteCountToDisplaySize rounds down to whole units, so 1536 bytes shows as 1 KB.
            return FileUtils.byteCountToDisplaySize(bytes);
        } catch (NumberFormatException e) {
            // Non-numeric values are shown as received.
            return bytesObjAsString;
        }
    }
}
