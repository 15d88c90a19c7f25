// Stand-in for the PayBox payment SDK: the option values the app sets.
package options

enum class Language { ru }

enum class PaymentSystem { NONE }

enum class RequestMethod { POST }
