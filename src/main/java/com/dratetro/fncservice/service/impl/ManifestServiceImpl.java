/*
 * Reads META-INF/MANIFEST.MF from the JAR this class was loaded from and exposes its main
 * attributes together with extra entries added at run time. At start-up it logs every main
 * attribute and builds the current version by joining Specification-Version and
 * Implementation-Build with a dot. Each manifest read reopens the JAR, so the getters read the
 * file rather than a cached copy. Runtime additions live only in an in-memory map and are merged
 * into the summary returned by getManifestInfo.
 */
package com.dratetro.fncservice.service.impl;

import com.dratetro.fncservice.common.dto.ManifestInfo;
import com.dratetro.fncservice.common.exceptions.FncServiceException;
import com.dratetro.fncservice.service.ManifestService;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.HashMap;
import java.util.Map;
import java.util.jar.Attributes;
import java.util.jar.JarEntry;
import java.util.jar.JarFile;
import java.util.jar.Manifest;

import javax.annotation.PostConstruct;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Service;

@Service
public class ManifestServiceImpl implements ManifestService {

    Logger logger = LoggerFactory.getLogger(ManifestServiceImpl.class);
    /**
     * Stays null when start-up could not read the manifest or either version attribute.
     */
    private DefaultArtifactVersion defaultArtifactVersion;

    /**
     * Holds runtime additions. Keys are attribute names or group names, and values are strings or
     * Attributes objects. The map is only touched inside synchronized methods.
     */
    private Map<Object, Object> map = new HashMap<>();

    @Override
    public DefaultArtifactVersion getCurrentVersion() {
        return defaultArtifactVersion;
    }

    @PostConstruct
    public void init() {
        try {
            StringBuilder builder = new StringBuilder();
            Manifest manifest = getManifest();
            Attributes mainAttributes = manifest.getMainAttributes();
            for (Object key : mainAttributes.keySet()) {
                builder.append(key + "={" + mainAttributes.get(key) + "} \n");
            }
            logger.info(builder.toString());
            // For example, Specification-Version 2.1 and Implementation-Build 345 give version
            // 2.1.345. A missing attribute makes getValue return null, and toString then throws
            // NullPointerException, which is caught below.
            String fullCurrentVersion = manifest.getMainAttributes().getValue("Specification-Version").toString() + "." + manifest.getMainAttributes().getValue("Implementation-Build").toString();
            defaultArtifactVersion = new DefaultArtifactVersion(fullCurrentVersion);
        } catch (NullPointerException | FncServiceException e) {
            logger.error("Can't get manifest info!");
        }
    }

    public InputStream readFileFromJarArchive(String relativeFilePath) {
        try {
            //returns the URL of the JAR file
            // The code-source path is URL-decoded so escapes such as %20 resolve to a real file
            // name.
            String decodedURL = URLDecoder.decode(getClass().getProtectionDomain().getCodeSource()
                    .getLocation().getFile());
            // The code source must be a JAR file. If it cannot be opened as one, the IOException
            // branch returns null.
            try (JarFile jarFile = new JarFile(decodedURL)) {      //gives ability to read jar files
                JarEntry jarEntry = jarFile.getJarEntry(relativeFilePath);      //relativePath is a string containing the relative file path within the jar
                try (InputStream inputStream = jarFile.getInputStream(jarEntry)) {
                    // The bytes are copied into memory so the returned stream stays readable after
                    // try-with-resources closes the JAR and the entry stream.
                    return new ByteArrayInputStream(inputStream.readAllBytes());
                }
            }
        } catch (IOException e) {
            // Any I/O failure is printed and reported as null, which getManifest turns into an
            // error.
            e.printStackTrace();
            return null;
        }
    }

    public synchronized Manifest getManifest() {
        Manifest result = null;
        try {
            InputStream manifestStream = readFileFromJarArchive("META-INF/MANIFEST.MF");
            if (manifestStream == null) {
                // Converts the null result into an IOException, so unreadable and unparsable
                // manifests both surface as FncServiceException with code "26".
                throw new IOException("Can't read META-INF/MANIFEST.MF");
            }
            result = new Manifest(manifestStream);
        } catch (IOException e) {
            throw new FncServiceException("26", e.getClass(), e.getMessage());
        }
        return result;
    }

    @Override
    public synchronized Attributes getMainAttributes() {
        Manifest manifest = getManifest();
        Attributes attributes = manifest.getMainAttributes();
        return attributes;
    }

    @Override
    public synchronized ManifestInfo getManifestInfo() {
        ManifestInfo manifestInfo = new ManifestInfo();
        // Manifest attributes are copied first, then the runtime additions are put into the same
        // target.
        for (Map.Entry<Object, Object> entry : getMainAttributes().entrySet())
            manifestInfo.getMainAttributes().put(entry.getKey(), entry.getValue());

        for (Map.Entry<Object, Object> entry : map.entrySet())
            manifestInfo.getMainAttributes().put(entry.getKey(), entry.getValue());

        return manifestInfo;
    }

    @Override
    public synchronized void addAttributeToManifest(String attributesGroup, String key, String value) {
        // Each call replaces the whole group with a new Attributes holding only this key, so a
        // second key for the same group drops the first. An invalid attribute name makes
        // Attributes.Name throw IllegalArgumentException.
        Attributes attributes = new Attributes();
        attributes.put(new Attributes.Name(key), value);
        map.put(attributesGroup, attributes);
    }

    @Override
    public synchronized void addAttributeToManifest(String key, String value) {
        logger.info("Write new manifest to map");
        // A plain put, replacing any earlier value under the same key.
        map.put(key, value);
    }
}
