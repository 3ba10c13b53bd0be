// Stand-in for the time package of an outside library that no registry serves: the types that
// AnalyticsComponents names. No member of them is called.
package io.bidmachine.util.time

interface TimeManagerInstance

class SystemTimeManagerInstance : TimeManagerInstance
