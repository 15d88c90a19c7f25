package pritebex

/** The user-data store: PriteBexImpl keeps every book's BookRecord in one SQLite file. */
interface PriteBex : BookRecord
