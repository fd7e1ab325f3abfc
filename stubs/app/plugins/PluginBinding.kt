// Stand-in: the Flutter plugin binding is one class under both names.
package app.plugins

typealias PluginBinding = plugin.PluginBinding
