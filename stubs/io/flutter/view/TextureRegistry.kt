// Stand-in for the Flutter embedding's TextureRegistry (the host program, not served here).
package io.flutter.view

interface TextureRegistry
