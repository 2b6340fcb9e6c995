// Stand-in for the UC game SDK (cn.uc.gamesdk): log levels.
package cn.uc.gamesdk;

public enum UCLogLevel {
	DEBUG
}
