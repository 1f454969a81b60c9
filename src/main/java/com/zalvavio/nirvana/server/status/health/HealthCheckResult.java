package com.zalvavio.nirvana.server.status.health;

/**
 * Outcome of a health check, from healthy to failed.
 */
public enum HealthCheckResult
{
    OK,
    WARN,
    ERR
}
