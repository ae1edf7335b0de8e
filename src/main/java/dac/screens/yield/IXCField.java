package dac.screens.yield;

// Marker interface for fields edited from a pane
public interface IXCField {
}
