// Stand-in for Minecraft's MultiPackResourceManager: the packs on the class path (the mods' jars and folders), for one pack type.
package net.minecraft.server.packs.resources;

import com.google.gson.JsonParser;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.UncheckedIOException;
import java.net.JarURLConnection;
import java.net.URL;
import java.net.URISyntaxException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Enumeration;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;
import java.util.function.Predicate;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.stream.Stream;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.PackType;

public class MultiPackResourceManager implements ResourceManager {
    private final PackType type;
    private final ClassLoader loader;

    /**
     * Builds its files from the class loader's resources, where Minecraft's
     * MultiPackResourceManager is built from a list of pack resources and reads each pack through
     * that list.
     */
    public MultiPackResourceManager(PackType type, ClassLoader loader) {
        this.type = type;
        this.loader = loader;
    }

    private String fileName(ResourceLocation location) {
        return type.getDirectory() + "/" + location.getNamespace() + "/" + location.getPath();
    }

    @Override
    public Optional<Resource> getResource(ResourceLocation location) {
        String name = fileName(location);
        URL url = loader.getResource(name);
        if (url == null) {
            return Optional.empty();
        }
        return Optional.of(new Resource(url.toString(), url::openStream, () -> readMetadata(name + ".mcmeta")));
    }

    private ResourceMetadata readMetadata(String name) throws IOException {
        URL url = loader.getResource(name);
        if (url == null) {
            return ResourceMetadata.EMPTY;
        }
        try (InputStreamReader reader = new InputStreamReader(url.openStream(), StandardCharsets.UTF_8)) {
            return ResourceMetadata.of(JsonParser.parseReader(reader).getAsJsonObject());
        } catch (RuntimeException malformed) {
            throw new IOException("Bad metadata " + name, malformed);
        }
    }

    @Override
    public Set<String> getNamespaces() {
        Set<String> namespaces = new TreeSet<>();
        for (String file : allFiles()) {
            int slash = file.indexOf('/');
            if (slash > 0) {
                namespaces.add(file.substring(0, slash));
            }
        }
        return namespaces;
    }

    @Override
    public Map<ResourceLocation, Resource> listResources(String path, Predicate<ResourceLocation> filter) {
        Map<ResourceLocation, Resource> found = new TreeMap<>();
        String prefix = path.endsWith("/") ? path : path + "/";
        for (String file : allFiles()) {
            int slash = file.indexOf('/');
            if (slash <= 0 || !file.startsWith(prefix, slash + 1)) {
                continue;
            }
            ResourceLocation id = ResourceLocation.tryBuild(file.substring(0, slash), file.substring(slash + 1));
            if (id != null && !id.getPath().endsWith(".mcmeta") && filter.test(id)) {
                getResource(id).ifPresent(resource -> found.put(id, resource));
            }
        }
        return found;
    }

    /** Every file under the pack type's folder, as "namespace/path", from jars and directories alike. */
    private Set<String> allFiles() {
        Set<String> files = new TreeSet<>();
        String root = type.getDirectory() + "/";
        try {
            Enumeration<URL> roots = loader.getResources(type.getDirectory());
            while (roots.hasMoreElements()) {
                URL url = roots.nextElement();
                if ("file".equals(url.getProtocol())) {
                    Path dir = Path.of(url.toURI());
                    try (Stream<Path> walk = Files.walk(dir)) {
                        walk.filter(Files::isRegularFile)
                                .forEach(file -> files.add(dir.relativize(file).toString().replace('\\', '/')));
                    }
                } else if ("jar".equals(url.getProtocol())) {
                    JarURLConnection connection = (JarURLConnection) url.openConnection();
                    connection.setUseCaches(false);
                    try (JarFile jar = connection.getJarFile()) {
                        for (Enumeration<JarEntry> entries = jar.entries(); entries.hasMoreElements(); ) {
                            JarEntry entry = entries.nextElement();
                            if (!entry.isDirectory() && entry.getName().startsWith(root)) {
                                files.add(entry.getName().substring(root.length()));
                            }
                        }
                    }
                }
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        } catch (URISyntaxException e) {
            throw new IllegalStateException(e);
        }
        return files;
    }

    @Override
    public String toString() {
        return "MultiPackResourceManager[" + type + "]";
    }
}
