package com.telralix.nexus.migration.config.ingesters;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.telralix.nexus.bootstrap.entrypoint.conditional.ConditionalOnEdition;
import com.telralix.nexus.migration.config.ConfigurationIngesterSupport;
import com.telralix.nexus.migration.plan.StepContext;

import jakarta.inject.Inject;
import jakarta.inject.Singleton;

import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import org.sonatype.nexus.selector.SelectorConfiguration;
import org.sonatype.nexus.selector.SelectorManager;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.annotation.Lazy;
import org.springframework.stereotype.Component;

@Lazy
@ConditionalOnEdition(pro = true, community = true)
@Component
@Qualifier("repository.targets")
@Singleton
public class RepositoryTargetIngesterImpl
  extends ConfigurationIngesterSupport
  implements RepositoryTargetIngester
{
  @VisibleForTesting
  public interface RepositoryTargetEndpoint
      extends Endpoint<List<RepoTargetXO>>
  { }
  
  @VisibleForTesting
  public record RepoTargetXO(String symbol, String name, String format, List<String> patterns) {}
  
  @VisibleForTesting
  public record CleanRepoTargetXO(String name, String description, String format, List<String> patterns) {}

  private final SelectorManager selectorManager;

  @Inject
  public RepositoryTargetIngesterImpl(final SelectorManager selectorManager) {
    this.selectorManager = Preconditions.checkNotNull(selectorManager);
  }

  @Override
  public void ingest() {
    // Shared across the whole stream, so each cleaned name is checked against names produced
    // earlier in this run. List order decides which duplicate gets a suffix.
    Set<String> existingSelectorNames = new HashSet<>();
    // The agent list is fully fetched and cleaned before any deletion. A failed request leaves the
    // existing selectors untouched.
    List<CleanRepoTargetXO> configs = get(RepositoryTargetEndpoint.class, (endpoint, token) -> endpoint.get("repository.targets", token))
        .stream()
        .filter(this::validConfig)
        .map(config -> cleanConfig(config, existingSelectorNames))
        .toList();

    // Every existing selector is removed, so only names from this run can collide.
    selectorManager.browse().forEach(selectorManager::delete);

    configs.forEach(input -> {

      // A target dropped here has already reserved its name in existingSelectorNames during
      // cleaning.
      String format = filterRepoTargetFormat(input.name(), input.format());
      if (format == null) {
        return;
      }
      SelectorConfiguration config = selectorManager.newSelectorConfiguration();
      config.setName(input.name());
      config.setType("csel");
      config.setDescription(input.description());
      StringBuilder formatExpression = generateFormatExpression(format);
      // Example: patterns ["a","b"] with format "npm" give `format == "npm" && ( path =~ "a" ||
      // path =~ "b" )`.
      String patternExpression =
          input.patterns().stream().map(p -> "path =~ \"" + p + "\"").collect(Collectors.joining(" || "));

      // Without parentheses the format clause would bind only to the first pattern.
      patternExpression = handleWrappingParens(patternExpression, input.patterns().size(), formatExpression.length());
      String expression = formatExpression.append(patternExpression).toString();
      config.setAttributes(Map.of("expression", expression));
      selectorManager.create(config);
    });
    
  }
  
  @VisibleForTesting
  CleanRepoTargetXO cleanConfig(final RepoTargetXO config, Set<String> existingSelectorNames) {
    String cleanName = cleanName(config.name());
    // Never null here, because validConfig has already filtered out null names.
    if (!cleanName.equals(config.name())) {
      doubleLog("source repository target name '" + config.name() + "' does not fit content selector naming standards, adjusted name to '"
          + cleanName + "'");
    }
    String name = checkDuplicateName(cleanName, existingSelectorNames);
    // The description keeps the decoded source name, so the unadjusted name survives renaming.
    String description = htmlDecode(config.name());
    List<String> patterns = config.patterns().stream().map(this::cleanPattern).toList();

    return new CleanRepoTargetXO(name, description, config.format(), patterns);    
  }
  
  /**
   * Makes the given name unique among the names already used, by appending a numeric suffix if needed, and records
   * the resulting name.
   * @param name the desired content selector name
   * @param existingNames the names already in use; the returned name is added to it
   * @return a name that doesn't collide with any of the existing names
   */
  @VisibleForTesting
  String checkDuplicateName(String name, Set<String> existingNames) {
    //we need to check for conflicts with existing repo targets and adjust names to prevent collisions
    String newName = name;
    // Suffixes count up from 1. If "a" and "a-1" are taken, the result is "a-2".
    int i = 1;
    while (existingNames.contains(newName)) {
      newName = name + "-" + i;
      i++;
    }

    if (!newName.equals(name)) {
      doubleLog("content selector name '" + name + "' collides with existing content selector name, adjusted to " + newName + ".");
    }

    
    //now keep track of the name so that we don't create conflicts
    existingNames.add(newName);
    return newName;
  }
  
  @VisibleForTesting
  boolean validConfig(RepoTargetXO config) {
    // Only null is rejected; empty names, formats and pattern lists pass.
    if (config.name() == null || config.format() == null || config.patterns() == null) {
      doubleLog("Invalid repository target with name '" + config.name() +"', format '" + config.format() + "', and patterns '" + config.patterns() + "'. This repository target will be skipped.");
      return false;
    }
    return true;
  }

  private String handleWrappingParens(final String patternString, final int numPatterns, final int formatExpSize) {
    // formatExpSize is 0 for "any", and a single pattern needs no grouping, so parentheses are
    // only added when both clauses exist.
    if (numPatterns > 1 && formatExpSize > 1) {
      return "( " + patternString + " )";
    }
    return patternString;
  }

  @VisibleForTesting
  StringBuilder generateFormatExpression(final String format) {
    //the format "any" (case insensitive) matches all formats, so no format clause is generated
    if (format.equalsIgnoreCase("any")) {
      return new StringBuilder();
    }

    // Yields `format == "npm" && `, with the pattern clause appended by the caller.
    return new StringBuilder("format ").append("== \"").append(format).append("\" && ");
  }

  @VisibleForTesting
  String cleanPattern(final String p) {
    String pattern = htmlDecode(p);
    //replace " with \"
    return pattern.replace("\"", "\\\"");
  }

  @VisibleForTesting
  String filterRepoTargetFormat(final String name, final String format) {
    // The mapping is checked first, so mapped source formats need not be in VALID_FORMATS.
    if (FORMAT_MAPPING.containsKey(format)) {
      return FORMAT_MAPPING.get(format);
    }
    else if (!VALID_FORMATS.contains(format)) {
      doubleLog("Given format '" + format + "' is not currently supported. Repository target '" + name + "' will not be migrated.");
      return null;
    }

    return format;
  }
  
  /**
   * Logs a message at info and also to the StepContext so it's visible in app logs and also on the migration timeline
   * @param msg the message to log
   */
  @VisibleForTesting
  void doubleLog(final String msg) {
    log.info(msg);
    StepContext.getCurrent().log(msg);
  }
}
