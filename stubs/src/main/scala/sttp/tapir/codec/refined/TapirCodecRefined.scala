// Stand-in for tapir-refined's TapirCodecRefined, which the registry does not serve.
// None of its members is called by this project, so the trait is empty.
package sttp.tapir.codec.refined

trait TapirCodecRefined
