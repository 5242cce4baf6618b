package surveys

import channel.MethodChannelHandle

// Shows and hides surveys on the Dart side, when a channel is attached.
class SurveysBridge(var channel: MethodChannelHandle?)
