/*
 * Names the three log severity levels: Debug, Info and Error.
 */
package com.zalbeza.Logic;

enum LogType {
	Debug,
	Info,
	Error 
}
