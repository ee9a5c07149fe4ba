package org.flywaydb.core.api;

import java.util.Date;

/**
 * Full migration detail.
 */
public interface MigrationInfo extends Comparable<MigrationInfo> {
    /**
     * @return The target version of this migration. {@code null} if it is a repeatable migration.
     */
    MigrationVersion getVersion();

    /**
     * @return The description of the migration.
     */
    String getDescription();

    /**
     * @return The type of migration (INIT, SQL, JDBC, ...)
     */
    MigrationType getType();

    /**
     * @return The name of the script to execute for this migration, relative to its classpath location.
     */
    String getScript();

    /**
     * @return The state of the migration (PENDING, SUCCESS, ...)
     */
    MigrationState getState();

    /**
     * @return The timestamp when this migration was installed. (Only for applied migrations)
     */
    Date getInstalledOn();

    /**
     * @return The user that installed this migration. (Only for applied migrations)
     */
    String getInstalledBy();

    /**
     * @return The rank of this installed migration. Null for repeatable migrations. (Only for applied migrations)
     *         <p>Migrations with a higher version rank were applied later.<br>
     *         (Not always the same as the execution time-based rank)</p>
     */
    Integer getInstalledRank();

    /**
     * @return The execution time (in millis) of this migration. (Only for applied migrations)
     */
    Integer getExecutionTime();

    /**
     * @return The checksum of the migration. (Optional)
     */
    Integer getChecksum();
}
