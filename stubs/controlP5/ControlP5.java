// Stands in for the ControlP5 GUI library, which no registry serves: the sketch declares a
// ControlP5 field and calls nothing on it.
package controlP5;

public class ControlP5 {
}
