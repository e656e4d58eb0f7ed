/*
 * Holds one repository selected in the UI request: its name plus the data store, blob store and
 * ingest method that configure copies into that repository's migration step parameters.
 */
package com.telralix.nexus.migration.ui;

import com.telralix.nexus.migration.repository.IngestMethod;

public class RepositoryConfigurationXO
{
  private String repository;

  private String dataStore;

  private String blobStore;

  /**
   * Passed unchanged as the ingestMethod step parameter, so it must be set.
   */
  private IngestMethod ingestMethod;

  public String getRepository() {
    return repository;
  }

  public void setRepository(final String repository) {
    this.repository = repository;
  }

  public String getDataStore() {
    return dataStore;
  }

  public void setDataStore(final String dataStore) {
    this.dataStore = dataStore;
  }

  public String getBlobStore() {
    return blobStore;
  }

  public void setBlobStore(final String blobStore) {
    this.blobStore = blobStore;
  }

  public IngestMethod getIngestMethod() {
    return ingestMethod;
  }

  public void setIngestMethod(final IngestMethod ingestMethod) {
    this.ingestMethod = ingestMethod;
  }

  @Override
  public String toString() {
    // All four fields appear in the text, and null ones print as null.
    return "RepositoryConfigurationXO{" +
        "repository='" + repository + '\'' +
        ", dataStore='" + dataStore + '\'' +
        ", blobStore='" + blobStore + '\'' +
        ", ingestMethod=" + ingestMethod +
        '}';
  }
}
