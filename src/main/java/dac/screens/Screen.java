package dac.screens;

/**
 * Gemeinsames Interface der Bildschirmfenster,
 * die Datenbankaenderungen empfangen
 */

public interface Screen	extends DatabaseListener { }
