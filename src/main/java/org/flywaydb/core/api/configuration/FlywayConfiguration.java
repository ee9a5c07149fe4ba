package org.flywaydb.core.api.configuration;

import java.util.Map;

import javax.sql.DataSource;

import org.flywaydb.core.api.MigrationVersion;
import org.flywaydb.core.api.callback.FlywayCallback;
import org.flywaydb.core.api.resolver.MigrationResolver;

/**
 * Interface for Flyway configurable components.
 */
public interface FlywayConfiguration {
    /**
     * Gets the datasource to use to access the database. Must have the necessary privileges to execute ddl. (required)
     *
     * @return The datasource.
     */
    DataSource getDataSource();

    /**
     * Retrieves the ClassLoader Flyway will use should it need to load any classes. Uses the current thread context
     * ClassLoader by default.
     *
     * @return The ClassLoader.
     */
    ClassLoader getClassLoader();

    /**
     * Gets whether to automatically call baseline when migrate is executed against a non-empty schema with no schema history table. This schema
     * will then be baselined with the {@code baselineVersion} before executing the migrations. Only migrations above
     * {@code baselineVersion} will then be applied.
     *
     * <p>This is useful for initial Flyway production deployments on projects with an existing DB.</p>
     *
     * <p>Be careful when enabling this as it removes the safety net that ensures
     * Flyway does not migrate the wrong database in case of a configuration mistake!</p>
     *
     * @return {@code true} if baseline should be called on migrate for non-empty schemas, {@code false} if not. (default:
     *         {@code false})
     */
    boolean isBaselineOnMigrate();

    /**
     * Gets the target version up to which Flyway should consider migrations.
     * Migrations with a higher version number will be ignored.
     * Special values include: {@code current}, which designates the current version of the schema and {@code latest} (default),
     * which will apply up to the latest version available.
     *
     * @return The target version. (default: {@code latest})
     */
    MigrationVersion getTarget();

    /**
     * Gets whether Flyway should issue a warning instead of an error whenever it encounters a future migration. That is a
     * migration whose version is greater than the version of the current database.
     *
     * @return {@code true} to continue normally and log a warning, {@code false} to fail fast with an exception. (default:
     *         {@code true})
     */
    boolean isIgnoreFutureMigrations();

    /**
     * Gets whether Flyway should issue a warning instead of an error whenever it encounters a missing migration. That is a
     * migration whose version is lower than the version of the current database.
     *
     * @return {@code true} to continue normally and log a warning, {@code false} to fail fast with an exception. (default:
     *         {@code false})
     */
    boolean isIgnoreMissingMigrations();

    /**
     * Gets whether Flyway should clean on validation error.
     *
     * @return {@code true} to clean on validation error, {@code false} otherwise. (default: {@code false})
     */
    boolean isCleanOnValidationError();

    /**
     * Gets whether Flyway's clean command is disabled.
     *
     * @return {@code true} if clean is disabled, {@code false} if not.
     */
    boolean isCleanDisabled();

    /**
     * Gets the version to tag an existing schema with when executing baseline. (default: 1)
     *
     * @return The version to tag an existing schema with when executing baseline.
     */
    MigrationVersion getBaselineVersion();

    /**
     * Gets the description to tag an existing schema with when executing baseline. (default: <i>&lt;&lt; Flyway Baseline
     * &gt;&gt;</i>)
     *
     * @return The description to tag an existing schema with when executing baseline.
     */
    String getBaselineDescription();

    /**
     * Gets the locations Flyway should recursively scan for *.sql and *.class files. That is
     * classpath-locations, filesystem-paths or a combination of the two.
     *
     * @return The locations. (default: {@code db/migration})
     */
    String[] getLocations();

    /**
     * Gets the file name prefix for versioned SQL migrations.
     *
     * <p>Versioned SQL migrations, which have the form
     * "{@code <prefix><version><separator><description><suffix>}", use this prefix.
     * (default: {@code V}, for example: V1.2__Add_new_table.sql)</p>
     *
     * @return The file prefix for versioned SQL migrations.
     */
    String getSqlMigrationPrefix();

    /**
     * Gets the file name prefix for repeatable SQL migrations.
     *
     * <p>Repeatable SQL migrations, which have the form
     * "{@code <prefix><separator><description><suffix>}", use this prefix.
     * (default: {@code R}, for example: R__Add_new_table.sql)</p>
     *
     * @return The file name prefix for repeatable SQL migrations.
     */
    String getRepeatableSqlMigrationPrefix();

    /**
     * Gets the file name separator for Sql migrations.
     *
     * <p>Versioned SQL migrations have the form
     * "{@code <prefix><version><separator><description><suffix>}",
     * repeatable SQL migrations have the form "{@code <prefix><separator><description><suffix>}"
     * using this separator. (default: {@code __} (two underscores), for example: V1.2__Add_new_table.sql)</p>
     *
     * @return The file separator for Sql migrations.
     */
    String getSqlMigrationSeparator();

    /**
     * Gets the file name suffix for Sql migrations.
     *
     * <p>SQL migrations have the form {@code <prefix><version><separator><description><suffix>}
     * using this suffix. (default: <i>.sql</i>, for example: V1.2__Add_new_table.sql)</p>
     *
     * @return The file suffix for Sql migrations.
     */
    String getSqlMigrationSuffix();


    /**
     * Gets the custom MigrationResolvers used to resolve available migrations.
     * (default: empty array)
     *
     * @return The custom MigrationResolvers.
     */
    MigrationResolver[] getResolvers();

    /**
     * Gets the custom FlywayCallbacks used to hook into the Flyway lifecycle.
     * (default: empty array)
     *
     * @return The custom FlywayCallbacks.
     */
    FlywayCallback[] getCallbacks();

    /**
     * Gets the schemas managed by Flyway. These schema names are case-sensitive. If not specified, the default schema
     * for the database connection is used.
     *
     * @return The schemas managed by Flyway.
     */
    String[] getSchemas();

    /**
     * Gets the name of the schema history table that will be used by Flyway. By default (single-schema mode) the schema
     * history table is placed in the default schema for the connection provided by the datasource.
     * <p>
     * When the {@code schemas} property is set (multi-schema mode), the schema history table is placed in the first schema
     * of the list.
     * </p>
     *
     * @return The name of the schema history table.
     */
    String getTable();

    /**
     * Gets the username recorded in the schema history table as having applied the migrations.
     *
     * @return The username, or {@code null} for the current database user.
     */
    String getInstalledBy();

    /**
     * Gets the encoding of Sql migrations.
     *
     * @return The encoding of Sql migrations. (default: UTF-8)
     */
    String getEncoding();

    /**
     * Gets whether placeholders should be replaced. (default: true)
     *
     * @return Whether placeholders should be replaced.
     */
    boolean isPlaceholderReplacement();

    /**
     * Gets the placeholders to replace in Sql migrations.
     *
     * @return The map of &lt;placeholder, replacementValue&gt; to apply to sql migration scripts.
     */
    Map<String, String> getPlaceholders();

    /**
     * Gets the prefix of every placeholder. (default: <i>${</i>)
     *
     * @return The prefix of every placeholder.
     */
    String getPlaceholderPrefix();

    /**
     * Gets the suffix of every placeholder. (default: <i>}</i>)
     *
     * @return The suffix of every placeholder.
     */
    String getPlaceholderSuffix();

    /**
     * Gets whether all pending migrations should be applied together as a group.
     *
     * @return {@code true} if pending migrations are grouped, {@code false} if not.
     */
    boolean isGroup();

    /**
     * Gets whether transactional and non-transactional statements may be mixed within a migration.
     *
     * @return {@code true} if mixing is allowed, {@code false} if not.
     */
    boolean isMixed();

    /**
     * Gets whether the default built-in resolvers should be skipped.
     *
     * @return {@code true} to skip default resolvers, {@code false} otherwise.
     */
    boolean isSkipDefaultResolvers();

    /**
     * Gets whether the default built-in callbacks should be skipped.
     *
     * @return {@code true} to skip default callbacks, {@code false} otherwise.
     */
    boolean isSkipDefaultCallbacks();

    /**
     * Gets whether mixed migrations are allowed.
     *
     * @return {@code true} if mixed migrations are allowed, {@code false} if not.
     */
    @Deprecated
    boolean isAllowMixedMigrations();

    /**
     * Gets whether migrations are allowed to be run out of order.
     *
     * @return {@code true} to allow out of order migrations, {@code false} otherwise.
     */
    boolean isOutOfOrder();

    /**
     * Gets whether validate should be called automatically when running migrate.
     *
     * @return {@code true} to validate on migrate, {@code false} otherwise.
     */
    boolean isValidateOnMigrate();
}
