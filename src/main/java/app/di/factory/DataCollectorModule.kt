/*
 * Wraps a DataCollector supplied at construction and declares no provider methods.
 */
package app.di.factory

import collector.DataCollector

class DataCollectorModule constructor(val dataCollector: DataCollector)
