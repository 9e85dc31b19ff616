package work.mysteady.app.widget

/** Why a transfer failed. */
enum class TransferFailure { NETWORK, REFUSED }
