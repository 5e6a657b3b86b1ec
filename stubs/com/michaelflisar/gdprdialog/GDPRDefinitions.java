package com.michaelflisar.gdprdialog;

/**
 * Stand-in for the GDPR dialog library's predefined networks, which no registry serves: only the
 * one the project names.
 */
public class GDPRDefinitions {
    public static final GDPRNetwork APPSFLYER = new GDPRNetwork();
}
