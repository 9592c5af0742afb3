/*
 * Deletes a single OpenSearch index by name and prints a confirmation once the cluster has
 * acknowledged the deletion.
 */
package de.solnotor.bpc.cli;

import java.io.IOException;

import org.opensearch.OpenSearchException;
import org.opensearch.action.admin.indices.delete.DeleteIndexRequest;
import org.opensearch.action.support.clustermanager.AcknowledgedResponse;
import org.opensearch.client.RequestOptions;
import org.opensearch.client.RestHighLevelClient;

class OpenSearchDeleteIndexAction {

    private final RestHighLevelClient client;

    public OpenSearchDeleteIndexAction(RestHighLevelClient client) {
        this.client = client;
    }

    public void deleteIndex(String indexName) throws IOException {
        AcknowledgedResponse deleteIndexResponse = client.indices().delete(new DeleteIndexRequest(indexName), RequestOptions.DEFAULT);

        // A reply that arrives without acknowledgement is turned into an exception, so the success
        // message is printed only for an acknowledged deletion.
        if (!deleteIndexResponse.isAcknowledged()) {
            throw new OpenSearchException("Deletion of index " + indexName + " was not acknowledged.");
        }

        System.out.println("Index " + indexName + " deleted.");
    }
}
