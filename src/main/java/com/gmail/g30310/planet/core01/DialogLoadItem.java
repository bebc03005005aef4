package com.gmail.g30310.planet.core01;

/**
 * One restore entry: first is shown and passed as name, second is passed as path.
 */
public class DialogLoadItem {
	String first;
	String second;
}
