// Stand-in for the Baidu map SDK (com.baidu.mapapi), which no registry serves.
// The app only names this result type; no search of this kind is made.
package com.baidu.mapapi;

public class MKBusLineResult {
}
