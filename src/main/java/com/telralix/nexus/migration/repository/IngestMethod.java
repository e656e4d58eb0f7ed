package com.telralix.nexus.migration.repository;

/**
 * How a migrator brings an item's content over: downloaded from the agent, or linked from the version 2
 * storage file.
 */
public enum IngestMethod
{
  DOWNLOAD, HARD_LINK
}
