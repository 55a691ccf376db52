package com.jalvaren.help911.model;

/**
 * Metadata a {@link Request} is created with. Reports built by ReportTask carry no metadata
 * values.
 */
public class RequestMetadata {
}
