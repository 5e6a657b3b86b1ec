package com.michaelflisar.gdprdialog;

/**
 * Stand-in for the GDPR dialog library's network entry, which no registry serves: a network that
 * the consent dialog lists.
 */
public class GDPRNetwork {
}
