[
 {
  "name": "Kanal Bir",
  "img": "http://backend.example/logo/1.png",
  "prog_name": "Akşam Haberleri",
  "prog_time": "19:00",
  "prog_dur": "60"
 },
 {
  "name": "Haber İki",
  "img": "http://backend.example/logo/2.png",
  "prog_name": "Gün Ortası",
  "prog_time": "12:00",
  "prog_dur": "30"
 },
 {
  "name": "Spor Üç",
  "img": "http://backend.example/logo/3.png",
  "prog_name": "Maç Önü",
  "prog_time": "20:30",
  "prog_dur": "45"
 }
]