{
 "MediaNo": "2",
 "MediaName": "Haber İki",
 "MediaUrl": "http://backend.example/hls/live.m3u8",
 "MediaType": "m3u8",
 "PlayerType": "mainplayer",
 "PlayerControl": "true",
 "OpenType": "direct",
 "PatternText": "",
 "StaticText": "",
 "LinkIndex": "",
 "Headers": "",
 "UserAgent": ""
}