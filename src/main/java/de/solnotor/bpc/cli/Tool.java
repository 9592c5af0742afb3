/*
 * Parses command-line options with picocli, checks that the chosen command has the index name or
 * zip file it needs, and builds an OpenSearch REST client from the URL, optional Basic credentials
 * and the insecure flag. It then hands that client to one action class per command. The client
 * lives for a single command and is closed afterwards. main drives everything through picocli,
 * which fills the annotated fields before calling call and turns its result or exceptions into the
 * process exit code.
 */
package de.solnotor.bpc.cli;

import java.io.File;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;
import java.util.concurrent.Callable;

import javax.net.ssl.SSLContext;

import org.apache.hc.client5.http.auth.AuthScope;
import org.apache.hc.client5.http.auth.UsernamePasswordCredentials;
import org.apache.hc.client5.http.impl.auth.BasicCredentialsProvider;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManager;
import org.apache.hc.client5.http.impl.nio.PoolingAsyncClientConnectionManagerBuilder;
import org.apache.hc.client5.http.ssl.ClientTlsStrategyBuilder;
import org.apache.hc.client5.http.ssl.NoopHostnameVerifier;
import org.apache.hc.core5.http.HttpHost;
import org.apache.hc.core5.http.nio.ssl.TlsStrategy;
import org.apache.hc.core5.ssl.SSLContexts;
import org.opensearch.client.RestClient;
import org.opensearch.client.RestClientBuilder;
import org.opensearch.client.RestHighLevelClient;

import picocli.CommandLine;

@CommandLine.Command(
    name = "bpc-opensearch-tool.jar",
    mixinStandardHelpOptions = true,
    versionProvider = ManifestVersionProvider.class,
    description = "Provides some tools to work with OpenSearch indices in the BPC way.")
class Tool implements Callable<Integer> {

  /**
   * Positional argument that picocli matches against the Action constant names; it selects the
   * branch taken in call.
   */
  @CommandLine.Parameters(
      index = "0",
      description = "The command to execute.%nValid values: ${COMPLETION-CANDIDATES}")
  Action command;

  public enum Action {
    LIST,
    DELETE,
    EXPORT,
    IMPORT
  }

  /**
   * Parsed by createHttpHost, where any scheme, host or port missing from the URL falls back to
   * https, localhost or 9200.
   */
  @CommandLine.Option(
      names = {"-U", "--url"},
      description = "The URL to connect OpenSearch (e.g. https://localhost:9200).")
  String url = "https://localhost:9200";

  @CommandLine.Option(
      names = {"-k", "--insecure"},
      description = "Allow insecure connections to OpenSearch. Defaults to 'false'.")
  boolean insecure;

  @CommandLine.Option(
      names = {"-u", "--user"},
      description = "Name of the OpenSearch user.")
  String user;

  /**
   * Used only when user is also set.
   */
  @CommandLine.Option(
      names = {"-p", "--password"},
      description = "Password of the OpenSearch user.")
  char[] password;

  @CommandLine.Option(
      names = {"-i", "--index"},
      description =
          "The name of the index (e.g. required for the DELETE AND EXPORT commands).")
  String indexName;

  @CommandLine.Option(
      names = {"-f", "--file"},
      description = "The name of the file to import (e.g required for the IMPORT command).")
  File zipFile;

  @Override
  public Integer call() throws Exception {
    // LIST needs neither an index nor a file. Throwing ParameterException here lets picocli report
    // a usage error with a nonzero exit code instead of a stack trace.
    if ((command == Action.DELETE || command == Action.EXPORT) && indexName == null) {
      throw new CommandLine.ParameterException(
          new CommandLine(this), "The index name is required for the DELETE and EXPORT command.");
    } else if (command == Action.IMPORT && zipFile == null) {
      throw new CommandLine.ParameterException(
          new CommandLine(this), "The file is required for the IMPORT command.");
    }

    RestClientBuilder restClientBuilder = createRestClientBuilder(url, insecure, user, password);

    // try-with-resources closes the client and its connections after the single action returns or
    // throws.
    try (RestHighLevelClient client = new RestHighLevelClient(restClientBuilder)) {
      switch (command) {
        case LIST -> executeList(client);
        case DELETE -> executeDelete(client);
        case EXPORT -> executeExport(client);
        case IMPORT -> executeImport(client);
      }
    }
    // Reached only when the action did not throw, since picocli maps exceptions from call to a
    // nonzero exit code itself.
    return 0;
  }

  private void executeList(RestHighLevelClient client) throws IOException {
    OpenSearchListIndicesAction action = new OpenSearchListIndicesAction(client);
    action.listIndices();
  }

  private void executeDelete(RestHighLevelClient client) throws IOException {
    OpenSearchDeleteIndexAction action = new OpenSearchDeleteIndexAction(client);
    action.deleteIndex(indexName);
  }

  private void executeExport(RestHighLevelClient client) {
    OpenSearchExportIndexAction action = new OpenSearchExportIndexAction(client);
    action.exportIndex(indexName);
  }

  private void executeImport(RestHighLevelClient client) {
    OpenSearchImportIndexAction action = new OpenSearchImportIndexAction(client);
    action.importIndexFromZipFile(zipFile);
  }

  private RestClientBuilder createRestClientBuilder(
      String url, boolean insecure, String user, char[] password) throws URISyntaxException {
    HttpHost host = createHttpHost(url);
    RestClientBuilder builder = RestClient.builder(host);

    // The callback runs when the low-level client is built, so the options captured here configure
    // only that client.
    builder.setHttpClientConfigCallback(
        httpAsyncClientBuilder -> {
          // Set Basic Authentication if user/password are present
          if (user != null && password != null) {
            // Credentials are set only when both user and password are given, and they are scoped
            // to the target host alone.
            BasicCredentialsProvider credentialsProvider = new BasicCredentialsProvider();
            credentialsProvider.setCredentials(
                new AuthScope(host), new UsernamePasswordCredentials(user, password));
            httpAsyncClientBuilder.setDefaultCredentialsProvider(credentialsProvider);
          }

          // Configure TLS for insecure HTTPS connections if required
          if (insecure && "https".equalsIgnoreCase(host.getSchemeName())) {
            try {
              // With --insecure on an https URL, a trust strategy that accepts every certificate
              // chain and a no-op hostname verifier mean the server's certificate and name are not
              // checked. For an http URL the flag has no effect.
              SSLContext sslContext =
                  SSLContexts.custom()
                      .loadTrustMaterial(
                          null, (chain, authType) -> true) // Trust all certificates
                      .build();

              TlsStrategy tlsStrategy =
                  ClientTlsStrategyBuilder.create()
                      .setSslContext(sslContext)
                      .setHostnameVerifier(NoopHostnameVerifier.INSTANCE) // Ignore hostname checks
                      .build();

              // The TLS strategy takes effect only through a connection manager, so a new pooling
              // manager replaces the builder's default one.
              PoolingAsyncClientConnectionManager connectionManager =
                  PoolingAsyncClientConnectionManagerBuilder.create()
                      .setTlsStrategy(tlsStrategy)
                      .build();

              httpAsyncClientBuilder.setConnectionManager(connectionManager);
            } catch (Exception e) {
              // The callback cannot throw checked exceptions, so failures while building the SSL
              // context are rethrown unchecked.
              throw new RuntimeException(e);
            }
          }
          return httpAsyncClientBuilder;
        });

    return builder;
  }

  private HttpHost createHttpHost(String url) throws URISyntaxException {
    URI uri = new URI(url);
    String scheme = (uri.getScheme() == null) ? "https" : uri.getScheme();
    String host = (uri.getHost() == null) ? "localhost" : uri.getHost();
    int port = (uri.getPort() > 0) ? uri.getPort() : 9200;

    return new HttpHost(scheme, host, port);
  }

  public static void main(String[] args) {
    // execute parses args into the fields and runs call, returning its result, or a nonzero code
    // on a parse or execution error.
    int exitCode = new CommandLine(new Tool()).execute(args);
    System.exit(exitCode);
  }
}
