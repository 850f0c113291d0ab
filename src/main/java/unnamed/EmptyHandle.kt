package unnamed

class EmptyHandle : Collector
