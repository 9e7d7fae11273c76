// Stand-in of the host API (Minecraft): one file of a data pack.
package net.minecraft.server.packs.resources;

import java.io.BufferedReader;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;

public class Resource {
    private final Path file;

    public Resource(Path file) { this.file = file; }

    /** openAsReader. */
    public BufferedReader m_215508_() throws IOException { return Files.newBufferedReader(file, StandardCharsets.UTF_8); }
}
