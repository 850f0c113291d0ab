package unnamed

class EmptyHandleImpl : Source
