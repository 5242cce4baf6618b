package users

// A signed-in user of the named app.
class FirebaseUserRecord(val appName: String)
