/*
 * Reports the CLI version from the jar manifest's implementation version, or "DEVELOPMENT" when
 * the manifest supplies none.
 */
package de.solnotor.bpc.cli;

import picocli.CommandLine;

class ManifestVersionProvider implements CommandLine.IVersionProvider {
    public String[] getVersion() throws Exception {
        String implementationVersion = getClass().getPackage().getImplementationVersion();
        return new String[]{(implementationVersion != null) ? implementationVersion : "DEVELOPMENT"};
    }
}
