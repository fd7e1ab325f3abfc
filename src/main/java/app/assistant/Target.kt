package app.assistant

// A supported messenger app: its id, its label and the packages it ships under.
data class Target(val id: String, val label: String, val packages: List<String>)
