// Stand-in for the file picker's document orders (droidninja.filepicker.models.sort.SortingTypes).
package droidninja.filepicker.models.sort;

public enum SortingTypes {
	name
}
