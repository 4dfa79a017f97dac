/*
 * Declares access to the application's manifest: its main attributes, a summary that includes
 * attributes added at run time, and the current version parsed as an artifact version.
 */
package com.dratetro.fncservice.service;

import com.dratetro.fncservice.common.dto.ManifestInfo;

import java.util.jar.Attributes;

import org.apache.maven.artifact.versioning.DefaultArtifactVersion;

public interface ManifestService {

    Attributes getMainAttributes();

    ManifestInfo getManifestInfo();

    void addAttributeToManifest(String key, String value);

    void addAttributeToManifest(String attributesGroup, String key, String value);

    DefaultArtifactVersion getCurrentVersion();

}
